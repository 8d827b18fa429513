package com.fenlavan.test;

/*
 *  Exception class for all possible prime number generation error conditions
 */
public class PrimeException extends Exception 
{
    /*
     *  Public static reason constants
     */
	public static final short INVALID_PARAM = (short)0x01;
    
    /*
     *   Members
     */
    private static PrimeException systemInstance;
    private short reason;
    
    /*
     *   Constuctors
     */
    public PrimeException()
    {
    }
    public PrimeException( short rs ) 
    {
        reason = rs;
    }   
    
    /*
     *  Static methods 
     */
    public static void throwIt( short reason ) throws PrimeException
    {
        if( systemInstance == null )
            systemInstance = new PrimeException();
        
        systemInstance.setReason( reason );
        
        throw systemInstance;
    }
    public short getReason()
    {
        return reason;
    }
    public void setReason( short reason )
    {
        this.reason = reason;
    }


}
