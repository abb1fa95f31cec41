package support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * this class is designed to provide simple support functionalities in string manipulation
 *
 */
public class StringUtilities {
	/**
	 * converts a string to input to it MD5 string
	 */
	public static String StringToMD5String(String userInput) {
		String md5String=null;
	    MessageDigest md5Message;
		try {
			md5Message = MessageDigest.getInstance("MD5");			
			  md5Message.reset();
			  md5Message.update(userInput.getBytes());
			  byte[] mdbytes = md5Message.digest();
			 //constructing hex string
			  StringBuffer sb = new StringBuffer();
			  for (int i = 0; i < mdbytes.length; i++) {
				  sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			  }
			  md5String = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5String;
		}
}
