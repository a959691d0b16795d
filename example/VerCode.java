/*
 * Runs the SMS parser on each command-line argument and prints the three parts found, or the
 * message when none is found.
 */
import cn.com.xy.sms.sdk.Iservice.ParseUtilVerCode;

/** Prints the signature or keyword, the keyword and the code of each message given. */
public class VerCode {
	public static void main(String[] args) {
		for (String msg : args) {
			String[] res = ParseUtilVerCode.getVerCode(null, null, msg);
			System.out.println(res == null ? "no code: " + msg : res[0] + " | " + res[1] + " | " + res[2]);
		}
	}
}
