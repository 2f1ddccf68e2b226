package com.hp.nis.tornado.boot;

/**
 * The interface used to run Tornado instance and shutdown Tornado instance
 * if needed
 */
public interface TornadoIF {
	/**
	* Called so that the class can take whatever action is
	* appropriate for execution. Might as well do everything
	* that is expected to end up as class constants etc.
	* @param profile a properties map describing configuration as read from file
	* @param jarLoader the loader used for this instance, if needed
	*/
	void initialize(EasyProperties profile,
	               ClassLoader jarLoader,
	               boolean stdout,
	               boolean stderr );

	/**
	 * Run indefinite execution cycle 
	 * @return 1 to request a restart, any other value to shut down
	 */
	int execute();
	/**
	 * Shut down the component and release resources
	 */
	void shutdown();

}
