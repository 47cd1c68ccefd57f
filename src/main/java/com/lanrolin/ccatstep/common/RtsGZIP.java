/*
 * Compresses strings with the zlib deflate format and restores them. encode and decode add and
 * remove a Base64 layer through RtsBase64. Strings become bytes and back through the platform
 * default charset. IO errors are printed, not thrown.
 */
package com.lanrolin.ccatstep.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * 压缩解压
 */
public class RtsGZIP {

	/** 
	 * 将信息压缩
	 */
	public static byte[] deflater(String strSource) {
		// 使用java.util.zip下的DeflaterOutputStream来压缩
		ByteArrayOutputStream bout = null;
		DeflaterOutputStream out = null;
		try {
			bout = new ByteArrayOutputStream();
			out = new DeflaterOutputStream(bout);
			out.write(strSource.getBytes());
			out.flush();
			// finish writes the remaining compressed data and the trailer. Without it the output
			// could not be fully inflated.
			out.finish();
		} catch (IOException ie) {
			System.out.println("IO异常，压缩数据错误！" + ie);
		} finally {
			try {
				if (out != null)
					out.close();
				if (bout != null)
					bout.close();
			} catch (IOException e) {
			}
		}
		// ByteArrayOutputStream keeps its data after close, so the bytes are still available here.
		return bout.toByteArray();
	}

	/** 
	 * 将压缩的信息还原
	 */
	public static String inflater(byte[] b) {
		ByteArrayInputStream bin = null;
		ByteArrayOutputStream bout = null;
		InflaterInputStream in = null;
		try {
			bin = new ByteArrayInputStream(b);
			bout = new ByteArrayOutputStream(); 
			
			in = new InflaterInputStream(bin);
			
			int len = 0;
			// Copies one byte at a time until the end of the decompressed stream. After an
			// IOException, the bytes read so far are still returned below.
			while ((len = in.read())!=-1) {
				bout.write(len);
			}
			bout.flush();
			
		} catch (IOException ie) {
			System.out.println("IO异常，解压数据错误！" + ie);
		} finally {
			try {
				if (in != null)
					in.close();
				if (bout != null)
					bout.close();
				if (bin != null)
					bin.close();
			} catch (IOException e) {
			}
		}
		
		// Turns the bytes into text with the platform default charset, the same one getBytes uses
		// in deflater.
		return bout.toString();
	}

	/** 将信息压缩并转换成Base64编码*/
	public static String encode(String strSource) {
		return RtsBase64.encodeBytes(deflater(strSource));
	}
	/** 将压缩并转换成Base64编码的信息还原*/
	public static String decode(String strSource) {
		return inflater(RtsBase64.decode(strSource));
	}

	public RtsGZIP() {
		
	}

	/**
	 * Reads a local file line by line, then runs a fixed string through encode and decode. It
	 * prints both forms and writes the encoded form to a second file.
	 */
	public static void main(String[] args) {
		RtsGZIP gzip = new RtsGZIP();
		String str  = "";
		
		
		try{
			FileReader ftmp = new FileReader("d:/work/rts.xml");
			FileWriter f2 = new FileWriter("d:/work/test.txt");
			BufferedReader bufread;
			String read;
			bufread = new BufferedReader(ftmp);
			
			while((read = bufread.readLine()) != null) {
				str = str + read + "\n";
			}
			str = "哈哈!!成功没有??"; 
			str = RtsGZIP.encode(str); 
			System.out.println(str);
			f2.write(str);
			str = gzip.decode(str);
			System.out.println(str);
			bufread.close();
			ftmp.close();
			f2.close();
			
		}catch(IOException e){
			System.out.println(e);
		}
		
	}
}
