/*
 * Keeps string key/value pairs in a hashtable that can be loaded from a text file of key=value
 * lines, read through typed getters that fall back to a caller's default, and written back with
 * store. The typed setters store their values as text, so getIntValue and getBooleanValue parse
 * the text again on every read. Equality and containment compare entries only and ignore the file
 * name.
 */
package com.hp.nis.tornado.boot;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class EasyProperties  implements Serializable {

	private static final long serialVersionUID = -5864766285053866663L;

	public EasyProperties() {
		d = new Hashtable<String,String>();
    }

    //-------------------------------------------------------------------------
    public EasyProperties(String fileName) 
            throws FileNotFoundException {
        // this() must run first so that processFile has a table to put entries into.
        this();
        processFile(fileName);
    }

    /**
     * Reads lines until readLine returns null. An IOException partway through stops the loop but
     * keeps the entries already read, and clears m_filename so that getFilename returns null. A
     * FileNotFoundException from opening the file goes to the caller.
     */
    private void processFile(String fileName) 
            throws FileNotFoundException{
        // Open the file
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        String s;
        boolean bDone = false;
        m_filename = fileName;

        while(!bDone) {
            try{
                s=br.readLine();
                if(s != null) {
                    // Make sure we have key=value
                    if (!s.startsWith("//")){
                        int idx = s.indexOf('=');
                        // The line is split at the first '=', so "a = b=c" gives key "a" and value
                        // "b=c". When idx is -1 (no '=') or 0 (a leading '='), the line is
                        // dropped. A line like " =x" passes the check and yields an empty key
                        // after trimming.
                        if (idx > 0){
                            String key = s.substring(0,idx).trim();
                            String val = s.substring(idx+1).trim();
                            d.put(key,val);
                        }
                    }
                }
                else {
                    bDone=true;
                }
            }
            catch (IOException e){
                bDone = true;
                m_filename = null;
            }
        }

        // A failure to close the file is ignored, so the entries already read are kept.
        try{
            br.close();
        }
        catch(IOException e) {}
    }
    //-------------------------------------------------------------------------

    public EasyProperties(EasyProperties pd) {
        // Hashtable.clone copies the table but not the strings, so later puts and removes on
        // either object leave the other unchanged. m_filename is not copied and stays null.
        this.d = (Hashtable<String,String>)pd.d.clone();
    }
    //-------------------------------------------------------------------------

    public boolean containsKey(String key) {
        return(d.containsKey(key));
    }

    //-------------------------------------------------------------------------
    public String getStringValue(String key) {
        return(d.get(key));
    }

    //-------------------------------------------------------------------------
    public boolean isEmpty() {
        return(d.size()==0);
    }

    //-------------------------------------------------------------------------
    public String getStringValue(String key, String defVal) {
        String s = d.get(key);
        if (s == null) {
            return(defVal);
        }
        else {
            return(s);
        }
    }

    //-------------------------------------------------------------------------
    public int getIntValue(String key,int defVal) {
        String s = d.get(key);
        if (s == null) {
            return(defVal);
        }
        Integer i = null;
        try {
            // "42" gives 42, while "4.2", an empty value or text outside the int range gives
            // defVal.
            i = new Integer(s);
        }
        catch (NumberFormatException e) {
            return(defVal);
        }
        return(i.intValue());
    }

    //-------------------------------------------------------------------------
    public boolean getBooleanValue(String key, boolean defVal){
        String s = d.get(key);
        if(s == null){
            return(defVal);
        }
        // Only "true", in any letter case, gives true. Any other stored value, such as "yes",
        // gives false rather than defVal.
        Boolean b = new Boolean(s);
        return(b.booleanValue());
    }

    //-------------------------------------------------------------------------
    public void setBooleanValue(String key, boolean value){
        // Stores "true" or "false", which getBooleanValue reads back.
        d.put(key,""+value);
    }
    
    //-------------------------------------------------------------------------
    public void setStringValue(String key, String value){
        d.put(key,value);
    }
    
    //-------------------------------------------------------------------------
    public void setIntValue(String key, int value){
        d.put(key,""+value);
    }
    
    public Enumeration<String> keys(){
    	return(d.keys());
    }
    
    
    //-------------------------------------------------------------------------
    public boolean contains(EasyProperties pd) {
        // Returns true when every entry of pd appears here with an equal value. Extra keys here
        // are allowed, so an empty pd always gives true.
        Enumeration<String> tgtKeys = pd.keys();
        while(tgtKeys.hasMoreElements()){
            String tgtKey=tgtKeys.nextElement();
            String tgtValue=pd.d.get(tgtKey);
            String value=d.get(tgtKey);

            // value is null when the key is absent here. tgtValue cannot be null because a
            // Hashtable holds no null values.
            if(value == null || !value.equals(tgtValue)){
                return(false);
            }
        }
        return(true);
    }
    
    //-------------------------------------------------------------------------
    
    public String getFilename(){
        return(m_filename);
    }

    //-------------------------------------------------------------------------
    
    public void removeKey(String key) {
        d.remove(key);
    }

    //-------------------------------------------------------------------------
    public void dump() {
        System.out.println("EasyProperties::dump ---------------------------");
        Enumeration<String> keys = d.keys();
        while(keys.hasMoreElements()){
            String key=keys.nextElement();
            String val=d.get(key);
            System.out.println("\tKey="+key+": \tValue="+val);
        }
    }
    //-------------------------------------------------------------------------
    public String toString(){
        String s = "EasyProperties\n";

        Enumeration<String> keys = d.keys();
        while(keys.hasMoreElements()){
            String key= keys.nextElement();
            String val=d.get(key);
            s=s+"   Key="+key+":\t";
            
            // Keys of up to 10 characters get two extra tabs, keys of 11 to 15 get one, and longer
            // keys get none, which roughly aligns the values.
            if(key.length() <= 10){
                s=s+"\t";
            }
            if(key.length() <= 15){
                s=s+"\t";
            }
            s=s+"Value="+val+"\n";
        }
        return(s);
    }

    //-------------------------------------------------------------------------
    
    @Override
    public int hashCode(){
        // Derived from the entries alone, whatever their order, so equal tables hash alike.
        return(d.hashCode());
    }
    
    //-------------------------------------------------------------------------
    
    @Override
    public boolean equals(Object obj){
        if(obj instanceof EasyProperties){
            EasyProperties pd=(EasyProperties)obj;
            if(this.contains(pd)){
                // One-way containment plus equal size means both tables hold exactly the same
                // entries.
                return(d.size() == pd.d.size());
            }
        }

        return(false);
    }

    //-------------------------------------------------------------------------

    public void store(String fileName) throws IOException {
        // Overwrites the file with "key = value" lines in the table's enumeration order.
        // processFile trims both sides when it reads them back.
        PrintWriter outf = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
        Enumeration<String> keys = d.keys();
        while (keys.hasMoreElements()) {
            String key= keys.nextElement();
            String val=d.get(key);
            outf.println(key+" = "+val);
        }
        outf.close();    	
        // PrintWriter keeps write errors to itself; report them as the signature promises.
        if (outf.checkError()) {
            throw new IOException("Could not write " + fileName);
        }
    }

    //-------------------------------------------------------------------------
    // Member variables
    protected volatile Hashtable<String,String> d = null;
    protected String m_filename = null;
}
