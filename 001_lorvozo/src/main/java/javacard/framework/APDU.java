package javacard.framework;

public final class APDU {

    private native byte[] getBufferNative();

    public byte[] getBuffer() {
        return getBufferNative();
    }

    public static byte getInBlockSize() {
        return (byte) 1;
    }

    private native byte getLcNative();
    
    public byte getNAD() {
        return (byte) 0;
    }
    
    private native short getOutgoingLengthNative();
    private native boolean getOutgoingFlagNative();
    private native void setOutgoingFlagNative(boolean flag);

    /**
     * Receive data sent by APDU.
     *
     * @param bOffset
     * @return number of bytes received
     * @throws APDUException if the outgoing direction is set
     */
    public short receiveBytes(short bOffset) throws APDUException {

        if(getOutgoingFlagNative())
            APDUException.throwIt((short) 1);

        // Dummy access for possible exception
        byte[] mydata = getBufferNative();
        mydata[bOffset] = mydata[bOffset];
        return sendReceiveNative(false, mydata, bOffset, getLcNative());
    }

    /**
     * Sends len bytes of the APDU buffer starting at bOffset.
     *
     * @param bOffset
     * @param len
     */
    public void sendBytes(short bOffset, short len) throws APDUException {
        sendBytesLong(getBufferNative(), bOffset, len);
    }

    
    // Chunk size used when sending long data
    private static final short APDU_BUFFER_SIZE = 64;

    private static final short APDU_MAX_SEND_LONG_BLOCK = 0x77;
    
    /**
     * Send len bytes of data in outData starting at bOffset.
     *
     * @param outData 
     * @param bOffset
     * @param len
     */
    public void sendBytesLong(byte[] outData, short bOffset, short len) throws APDUException {
        // If data length to send is zero, then just return 
        if (len == (short) 0)
            return;

        if (!getOutgoingFlagNative() || getOutgoingLengthNative() < len)
            APDUException.throwIt((short) 1);

        // Throw exception if out of bounds
        com.fenlavan.system.Util.boundsCheck(outData, bOffset, len);

        if(len <= APDU_MAX_SEND_LONG_BLOCK) {
            sendReceiveNative(true, outData, bOffset, len);
        }
        else {

            int BytesSent = 0;
            
            while(BytesSent < len && BytesSent + APDU_BUFFER_SIZE < len) {
                sendReceiveNative(true, outData, (short) (bOffset + BytesSent), APDU_BUFFER_SIZE);
                BytesSent += APDU_BUFFER_SIZE;
            }

            if(BytesSent < len) {
                sendReceiveNative(true, outData, (short) (bOffset + BytesSent), (short) (len - BytesSent));
            }
        }
    }

    private native short sendReceiveNative(boolean sending, byte[] outBuffer, short bOffset, short datasize);
   
    
    public short setIncomingAndReceive() throws APDUException {

        if(!getOutgoingFlagNative())
            APDUException.throwIt((short) 1);

        setOutgoingFlagNative(false);
        // important to receive data after setting direction back from outgoing
        return sendReceiveNative(false, getBufferNative(), (short) 0, getLcNative());
    }

    public short setOutgoing() throws APDUException {

        if(getOutgoingFlagNative())
            APDUException.throwIt((short) 1);

        setOutgoingFlagNative(true);
        return (short) 0;
    }
    
    public void setOutgoingAndSend(short bOffset, short len) throws APDUException, ISOException {

        if(getOutgoingFlagNative())
            APDUException.throwIt((short) 1);

        setOutgoingFlagNative(true);
        setOutgoingLengthNative(len);

        sendBytesLong(getBufferNative(), bOffset, len);        
    }

    public void setOutgoingLength(short len) throws APDUException {

        if(!getOutgoingFlagNative() || setOutgoingLengthNative(len) != (short) 0)
            APDUException.throwIt((short) 1);

    }

    private native short setOutgoingLengthNative(short len);
        
    public void waitExtension(byte bStatusWord1) {

    }
    
}
