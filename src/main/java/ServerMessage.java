import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerMessage {
    // message id
    public byte messageId;
    public byte requestType;
    private boolean readResponse = true;

    // URL to send the request to
    public String url = null;
    // result of the request
    public int statusCode;
    private String errorMessage = null;

    // invocation of request
    public short invocationId;

    // data to send
    public Hashtable requestFields = new Hashtable();
    public Hashtable responseFields = new Hashtable();

    private DataOutputStream out = null;
    private DataInputStream dataIn = null;

    public static byte[] REQUEST_HEADER = {
                                     0x45, 0x47, 0x4E, // EGN
                                     0x01,
                                     0x03,
                                     0x01, 0x02, 0x00, 0x00,
                                     0x03, 0x00, 0x00, 0x00,
                                     0x04
                             };

    private final static byte[] FIXED_PAYLOAD = {
                                  0x45, 0x47, 0x4E, 0x00, 0x01, 0x00, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01
                              };

    // Counter that keeps track of the number of ongoing requests
    public static int activeRequests = 0;

    // Track progress through the connection
    public static int progress = 0;


    public ServerMessage(String url, byte[] value, byte messageType) {
        this.url = url;
        messageId = messageType;
        invocationId = NetworkState.nextInvocationId++;

        if (value != null)
            put(NetworkState.PAYLOAD_KEY, value);
    }

    public final void put(Byte key, Object value) {
        requestFields.put(key, value);
    }

    public final Object get(Byte key) {
        return responseFields.get(key);
    }

    
    public final int execute() {

        int code = 0;

        if (url == null) {
            statusCode = 40;
            return statusCode;
        }

        activeRequests++;
        progress = 0;
        HttpConnection connection = null;
        OutputStream outStream = null;
        InputStream inStream = null;

        try {
            connection = (HttpConnection) Connector.open(url);

            if (GameClient.serverName != null) {
                connection.setRequestProperty("ETag", GameClient.serverName);
            }

            progress++;

            byte[] encodedFields;

            switch (requestType) {
            case 0:
            case 6:
                encodedFields = serializeFields();
                progress++;

                // POST the method and required headers
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Length", Integer.toString(encodedFields.length));
                connection.setRequestProperty("connection", "close");
                progress++;

                outStream = connection.openOutputStream();
                progress++;

                outStream.write(encodedFields);
                progress++;
                break;

            case 4:
            case 5:
                encodedFields = serializeFields();

                if (requestType == 5)
                {
                    encodedFields = FIXED_PAYLOAD;
                }

                System.out.println("invoc: " + invocationId + " len: " + encodedFields.length);

                DataOutputStream conOutStream = PacketSender.out;

                // Write out the common header for message passing
                conOutStream.writeShort(invocationId);
                conOutStream.writeInt(encodedFields.length);
                conOutStream.write(((requestType == 5) ? 0 : 1));
                conOutStream.write(encodedFields);
                conOutStream.flush();

                PacketSender.bytesSent += encodedFields.length + 7;

                // no HTTP response is read for these requests
                return 0;
            } // end of switch


            // get the response code of the request
            try {
              code = connection.getResponseCode();
            }
            catch (IOException ioe) {
              return statusCode = 42;
            }

            progress++;

            // response code of 200 means request succeeded
            if (code != 200) {
                return statusCode = 42;
            }

            byte messageBytes[];
            progress++;

            // read and deserialize the bytes
            if (!readResponse) {
                return statusCode = 0;
            }

            try {
                int dataLength = (int) connection.getLength();

                // Read in the data from connection
                inStream = connection.openInputStream();
                if (dataLength != -1) {
                    // length is known, read exactly that many bytes
                    messageBytes = new byte[dataLength];

                    // Read all the data
                    int bytesCount;
                    for (int bytesTotal = 0; bytesTotal < dataLength; bytesTotal += bytesCount) {
                        bytesCount = inStream.read(messageBytes, bytesTotal, dataLength - bytesTotal);
                        // the stream ended before the declared length
                        if (bytesCount < 0)
                            throw new IOException();
                    }
                }
                else {
                    // read in a stream fashion
                    int ch;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    while ((ch = inStream.read()) != -1) {
                        bytes.write(ch);
                    }
                    // get the bytes as an array
                    messageBytes = bytes.toByteArray();
                }

                switch (requestType)
                {
                case 0:
                case 6:
                    readFields(messageBytes, responseFields);
                    break;
                }

                progress++;

            } catch (IOException ioe) {
                return statusCode = 42;
            }
        } // end of try
        catch (SecurityException se) {
            return statusCode = (requestType == 3)? 404 : 203;
        }
        catch (IOException ioe) {
            return statusCode = (requestType == 3)? 404 : 42;
        }
        finally {
            progress++;

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ioe) {
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ioe) {
                }
            }

            try {
                if (connection != null) {
                    connection.close();
                }
                activeRequests--;
            } catch (IOException ioe) {
            }
        }

        if (errorMessage != null)
            return statusCode = 41;
        else if (responseFields.get(NetworkState.RETURN_CODE_KEY) == null)
            return statusCode = 42;
        else
            return statusCode = ((Integer) responseFields.get(NetworkState.RETURN_CODE_KEY)).intValue();
    } // end of execute()



    // This method will serialize the fields of the object into a binary format for
    // transport over the wire.
    private final byte[] serializeFields() throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        out = new DataOutputStream(byteOut);
        progress += 10;

        if (requestType != 4)
        {
          out.write(REQUEST_HEADER);

          out.writeShort(invocationId);
          out.write(0xFF);
        }

        // store message id as a byte
        out.write(messageId);

        if (requestType == 4)
        {
          out.write(0);
        }

        // All messages will have field size as a short
        out.writeShort(requestFields.size());
        progress += 10;

        // Serialize each field for sending to server
        Byte id;
        Enumeration list = requestFields.keys();
        while (list.hasMoreElements()) {
            id = (Byte)list.nextElement();
            out.write(id.byteValue());
            writeValue(requestFields.get(id), true);
        }

        progress += 10;

        // Get the serialized field bytes to send
        try {
            out.close(); byteOut.close();
        } catch (IOException ioe) {
            System.out.println("deserialize.close() " + ioe.getMessage());
            throw ioe;
        }

        progress += 10;
        return byteOut.toByteArray();
    } // end of serializeFields()


    private final void writeValue(Object value, boolean mark) throws IOException {
        if (value instanceof String) {
            writeString((String)value, mark);
        } else if (value instanceof String[]) {
            writeStringArray((String[]) value, mark);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value, mark);
        } else if (value instanceof int[]) {
            writeIntArray((int[]) value, mark);
        } else if (value instanceof Hashtable) {
            writeHashtable((Hashtable) value, mark);
        } else if (value instanceof Vector) {
            writeVector((Vector) value, mark);
        } else if (value instanceof Boolean) {
            writeBoolean((Boolean) value, mark);
        } else if (value instanceof Byte) {
            writeByte((Byte) value, mark);
        } else if (value instanceof Short) {
            writeShort((Short) value, mark);
        } else if (value instanceof Integer) {
            writeInteger((Integer) value, mark);
        } else if (value instanceof Long) {
            writeLong((Long) value, mark);
        } else {
            throw new IllegalStateException("serialize() : " + value.getClass());
        }
    }


    // Write a string to the stream
    private final void writeString(String str, boolean mark) throws IOException {
        if (mark) {
            out.writeByte('s');
        }
        out.writeUTF(str);
    }


    // Write a string array to the stream
    private final void writeStringArray(String[] strs, boolean mark) throws IOException {
        if (mark) {
          out.writeByte('a');
        }
        // the length, then each string without its marker
        out.writeShort(strs.length);
        for (int i = 0; i < strs.length; i++) {
          writeString(strs[i], false);
        }
    }


    // Write a byte array to the stream
    private final void writeBytes(byte[] obj, boolean mark) throws IOException {
        if (mark) {
          out.writeByte('x');
        }
        // the length, then the raw bytes
        out.writeInt(obj.length);
        out.write(obj, 0, obj.length);
    }


    // Write an int array to the stream
    private final void writeIntArray(int[] obj, boolean mark) throws IOException {
        if (mark) {
          out.writeByte('n');
        }
        // the length, then each integer without a marker
        out.writeInt(obj.length);
        for (int i = 0; i < obj.length; i++) {
          out.writeInt(obj[i]);
        }
    }


    // Write an Integer to the stream
    private final void writeInteger(Integer i, boolean mark) throws IOException {
        if (mark) {
            out.writeByte('i');
        }
        out.writeInt(i.intValue());
    }


    // Write a hashtable to the stream
    private final void writeHashtable(Hashtable tbl, boolean mark) throws IOException {
        if (mark) {
            out.writeByte('h');
        }
        // for each Object in the table add Id and Object
        out.writeShort(tbl.size());

        Object value;
        Enumeration retrievedTable = tbl.keys();
        while (retrievedTable.hasMoreElements()) {
            value = retrievedTable.nextElement();
            writeValue(value, true);
            writeValue(tbl.get(value), true);
        }
    }


    private final void writeVector(Vector v, boolean mark) throws IOException {
        if (mark) {
            out.writeByte('v');
        }

        out.writeShort(v.size());
        boolean tempMark = true;
        Object value;
        Enumeration vector = v.elements();
        while (vector.hasMoreElements()) {
            value = vector.nextElement();
            writeValue(value, tempMark);
            tempMark = false;
        }
    }


    // Write a boolean to the stream
    private final void writeBoolean(Boolean b, boolean mark) throws IOException {
        if (mark) {
            out.writeByte('o');
        }
        out.writeBoolean(b.booleanValue());
    }


    //Short
    private final void writeShort(Short s, boolean mark) throws IOException {
        if (mark) {
            out.writeByte('k');
        }
        out.writeShort(s.shortValue());
    }


    //Long
    private final void writeLong(Long l, boolean mark) throws IOException {
        if (mark) {
            out.writeByte('l');
        }
        out.writeLong(l.longValue());
    }


    //Byte
    private final void writeByte(Byte b, boolean mark) throws IOException {
        if (mark) {
          out.writeByte('b');
        }
        out.writeByte(b.byteValue());
    }


    //stores all responses from server
    final void readFields(byte messageBytes[], Hashtable fields) throws IOException {
        Byte id;
        ByteArrayInputStream byteIn = new ByteArrayInputStream(messageBytes);
        dataIn = new DataInputStream(byteIn);

        boolean errorFound = dataIn.readBoolean();

        if (errorFound) {
            errorMessage = dataIn.readUTF();
        }
        else {
            short size = dataIn.readShort();
            Object data = null;
            for (int i = 0; i < size; i++) {
              id = new Byte(dataIn.readByte());
                try {
                    data = readValue();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // the fields after it can't be found: the answer is unreadable
                    throw new IOException(e.getMessage());
                }
                if (data != null) {
                    fields.put(id, data);
                }
            }
        }

        try {
            dataIn.close(); byteIn.close();
        } catch (Exception e) {
            System.out.println("deserialize.close() " + e.getMessage());
        }
    } // end of readFields()


    // One object within the stream is deserialized
    // and returned
    private final Object readValue() throws IOException {
        char type = (char) dataIn.readByte();
        return readValueOfType(type);
    }


    private final Object readValueOfType(char type) throws IOException {
        switch (type) {
        case 's':
            return readString();
        case 'a':
            return readStringArray();
        case 'x':
            return readBytes();
        case 'n':
            return readIntArray();
        case 'i':
            return readInteger();
        case 'h':
            return readHashtable();
        case 'v':
            return readVector();
        case 'o':
            return readBoolean();
        case 'k':
            return readShort();
        case 'l':
            return readLong();
        case 'b':
            return readByte();
        default:
            throw new IllegalStateException("deserialize(): "+type);
        }
    }


    // Read an integer from the stream
    private final Integer readInteger() throws IOException {
        return new Integer(dataIn.readInt());
    }


    // Read a string from the stream
    private final String readString() throws IOException {
        return dataIn.readUTF();
    }


    // Read a string array from the stream
    private final String[] readStringArray() throws IOException {
        int length = dataIn.readShort();
        String[] strings = new String[length];
        for (int j = 0; j < length; j++) {
            strings[j] = readString();
        }
        return strings;
    }


    // Read a byte array from the stream
    private final byte[] readBytes() throws IOException {
        int length = dataIn.readInt();
        byte[] bytes = new byte[length];

        dataIn.readFully(bytes, 0, length);

        return bytes;
    }


    // Read an integer array from the stream
    private final int[] readIntArray() throws IOException {

        int length = dataIn.readInt();
        int[] ints = new int[length];

        // Read each of the integers from the stream
        for (int i=0; i < length; i++) {
          ints[i] = dataIn.readInt();
        }
        return ints;
    }


    // Read a hashtable from the stream
    private final Hashtable readHashtable() throws IOException {

        short length = dataIn.readShort();
        Hashtable t = new Hashtable(length);
        for (int i=0; i < length; i++) {
          t.put(readValue(), readValue());
        }
        return t;
    }


    // Read a vector from the stream
    private final Vector readVector() throws IOException {

        short length = dataIn.readShort();
        Vector v = new Vector(length);
        if (length > 0) {
            char type = (char) dataIn.readByte();
            for (int i=0; i < length; i++) {
                v.addElement(readValueOfType(type));
            }
        }
        return v;
    }


    // Read a boolean from the stream
    private final Boolean readBoolean() throws IOException {
        return new Boolean(dataIn.readBoolean());
    }


    //Read a short from the stream
    private final Short readShort() throws IOException {
      return new Short(dataIn.readShort());
    }


    //Read a long from the stream
    private final Long readLong() throws IOException {
      return new Long(dataIn.readLong());
    }


    //Read a byte from the stream
    private final Byte readByte() throws IOException {
      return new Byte(dataIn.readByte());
    }


} // end of ServerMessage
