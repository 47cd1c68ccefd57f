/*
 * Frames a string for transport and reverses the framing. encode turns the text into bytes and
 * wraps them as two '^' bytes, a 4-byte big-endian length, the body XORed with the length's low
 * byte, then '^', '~' and the length again, and Base64-encodes the result. decode Base64-decodes,
 * checks both markers and both lengths, and undoes the XOR. Both sides use the platform default
 * charset. Null or malformed input yields "".
 */
package com.lanrolin.ccatstep.common;

/**
 * 加密解密，配合报文格式类型6914，对FML类型的消息体进行传输编码
 */
public class RtsEncodeDecodeV6914 {

	//加密，配合报文格式类型6914，对FML类型的消息体进行传输编码
	public static String encode(String strSource){
		byte[] content = null;
		int i = 0;
		int len = 0;

		if(strSource == null){
			return "";
		}
		
		//将消息体内容转换为字节数组，并用长度的低字节异或
		content = strSource.getBytes();  
		len = content.length; 
		// The frame is 12 bytes longer than the body: 2 start marker bytes, 4 length bytes, 2 end
		// marker bytes and 4 more length bytes.
		byte[] contCode = new byte[content.length + 12]; //前后标识+报文长度
	    contCode[0] = '^'; 	//消息起始标识
		contCode[1] = '^';
		contCode[2] = (byte)(len>>24);//消息体长度
		contCode[3] = (byte)((len >> 16) & 0xFF);
		contCode[4] = (byte)((len >> 8) & 0xFF);
		contCode[5] = (byte)(len & 0xFF);
		
		// Example: a 300-byte body has length bytes 00 00 01 2C, so each body byte is XORed with
		// 0x2C. When the length is a multiple of 256 the key is 0 and the body passes through
		// unchanged.
		for (i=0; i<len; i++){
			contCode[i + 6] = (byte) (content[i] ^ contCode[5]);
		}
		
		contCode[len + 6] = '^';	     //消息结束标识
		contCode[len + 6 + 1] = '~';
		contCode[len + 6 + 2] = (byte)(len>>24); //消息体长度
		contCode[len + 6 + 3] = (byte)((len >> 16) & 0xFF);
		contCode[len + 6 + 4] = (byte)((len >> 8) & 0xFF);
		contCode[len + 6 + 5] = (byte)(len & 0xFF);
		
		return RtsBase64.encodeBytes(contCode);
	}

	//解密，返回散截报文，报文内容为字符串格式
	public static String decode(String strSource){
		byte[] content = null;
	    int i = 0;
	    int len = 0;
	    
		if(strSource == null){
			return "";
		}
		
		//Base64解码
		content = RtsBase64.decode(strSource);
		// Fewer than 12 bytes cannot hold even an empty body's markers and lengths.
		if (content == null || content.length < 12) {
			return "";
		}
		
		//获消息体长度
		len = (content[2] & 0xFF)<<24 | (content[3] & 0xFF)<<16
				| (content[4] & 0xFF)<<8 | (content[5] & 0xFF);
		// A first length byte of 0x80 or more makes len negative. The upper bound keeps index len
		// + 11 inside the array. Bytes after the trailing length are ignored.
		if (len < 0 || len > content.length - 12) {
			return "";
		}
		byte[] xContent = new byte[len];
		
		//判断xContent的前后标识是否正确
		if ( (content[0] == '^') && (content[1] == '^') && 
			 (content[2] == (byte)(len>>24)) && 
			 (content[3] == (byte)((len >> 16) & 0xFF)) && 
			 (content[4] == (byte)((len >> 8) & 0xFF)) && 
			 (content[5] == (byte)(len & 0xFF)) && 
			 (content[len + 6] == '^') &&
		     (content[len + 6 + 1] == '~') && 
		     (content[len + 6 + 2] == (byte)(len>>24)) &&
			 (content[len + 6 + 3] == (byte)((len >> 16) & 0xFF)) &&
			 (content[len + 6 + 4] == (byte)((len >> 8) & 0xFF)) &&
			 (content[len +  6 + 5] == (byte)(len & 0xFF))) 
		{
			//解码
			for (i=0; i<len; i++){
				// XOR with the same low length byte restores the original bytes, because applying
				// it twice cancels out.
				xContent[i] = (byte)(content[i+6] ^ content[5]);
			}
			return new String(xContent);
		}
		else {
			return "";
		}

	}

	/**
	 * Prints a sample XML message after a round trip through encode and decode, with both lengths.
	 */
	public static void main(String[] args) {
		StringBuffer test = new StringBuffer();
	    int i=0;
		
		for (i=0; i<32; i++)
		    test.append("abcdefgh");
		test.delete(0, test.length());

test.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>\r\n" +
"<RTS_MSG>\r\n" +
"<PARAM_IN>\r\n" +
"<ITEM KEY=\"LINE_ID\" VALUE=\"A0815977\"/>\r\n" +
"<ITEM KEY=\"TEST_MOD\" VALUE=\"1\" />\r\n" +
"<ITEM KEY=\"OPERID\" VALUE=\"10000\"/>\r\n" +
"<ITEM KEY=\"OPERNAME\" VALUE=\"李四\"/>\r\n" +
"</PARAM_IN>\r\n" +
"</RTS_MSG>");

		String s = RtsEncodeDecodeV6914.encode(test.toString());
		String p = RtsEncodeDecodeV6914.decode(s);
		System.out.println("encodeStr = [" + s + "]\r\n\tlen = " + s.length());
		System.out.println("decodeStr = [" + p + "]\r\n\tlen = " + p.length());

	}
}
