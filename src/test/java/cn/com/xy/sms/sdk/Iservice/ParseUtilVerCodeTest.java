/*
 * Checks that getVerCode returns signature, keyword and code, putting the keyword first when no
 * usable bracketed signature exists, and null for long, ambiguous, repeated or code-free messages.
 */
package cn.com.xy.sms.sdk.Iservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.regex.Pattern;

import org.junit.Test;

public class ParseUtilVerCodeTest {
	/**
	 * Every case passes null for the first two arguments, so only the message text drives the
	 * result.
	 */
	private static String[] code(String msg) {
		return ParseUtilVerCode.getVerCode(null, null, msg);
	}

	private static String chars(int n) {
		// A new char array holds n zero characters; replacing them yields n copies of one filler
		// character.
		return new String(new char[n]).replace('\0', '好');
	}

	@Test
	public void getVerCodeReturnsSignatureKeywordAndCode() {
		assertArrayEquals(new String[] { "腾讯", "验证码", "123456" }, code("【腾讯】验证码：123456，请勿泄露。"));
	}

	@Test
	public void replaceReplacesEveryMatchAndNullMeansEmpty() {
		Pattern digits = Pattern.compile("\\d+");
		assertEquals("a#b#c", ParseUtilVerCode.replace("a1b22c", digits, "#"));
		assertEquals("abc", ParseUtilVerCode.replace("a1b22c", digits, null));
	}

	@Test
	public void signatureAtEndThenAtStart() {
		assertArrayEquals(new String[] { "京东", "验证码", "8848" }, code("您的验证码为8848，5分钟内有效。【京东】"));
		// The trailing bracket here is not taken as signature; the leading one is.
		assertArrayEquals(new String[] { "京东", "验证码", "8848" }, code("【京东】您的验证码8848【回复TD退订】"));
	}

	@Test
	public void keywordStandsWhereNoValidSignature() {
		// A bracket holding a web address is not accepted, so the keyword fills the signature
		// slot.
		assertArrayEquals(new String[] { "验证码", "验证码", "8848" }, code("您的验证码（有效期5分钟）8848【www.jd.com】"));
		assertArrayEquals(new String[] { "验证码", "验证码", "3344" }, code("【回复TD退订】您的验证码是3344"));
		assertArrayEquals(new String[] { "验证码", "验证码", "123456" }, code("验证码：123456"));
	}

	@Test
	public void squareAndTortoiseBracketsReadAsSignature() {
		assertArrayEquals(new String[] { "京东", "验证码", "8848" }, code("[京东]您的验证码8848"));
		assertArrayEquals(new String[] { "京东", "验证码", "8848" }, code("您的验证码8848〔京东〕"));
	}

	@Test
	public void codeBeforeKeyword() {
		assertArrayEquals(new String[] { "京东", "验证码", "8848" }, code("8848是您的验证码【京东】"));
	}

	@Test
	public void nullWhenTooLongAmbiguousRepeatedOrAbsent() {
		assertNull(code(chars(79) + "验证码1234"));
		assertNull(code(chars(52) + "您的验证码（5分钟有效）：1234"));
		// Two different codes in one message give null.
		assertNull(code("您的验证码（有效期5分钟）：8848，另一个码5566"));
		assertNull(code("您的验证码（有效期5分钟）：8848，详见jd.com/8848【京东】"));
		assertNull(code("今天天气不错"));
	}
}
