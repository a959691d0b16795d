/*
 * Extracts a verification code from an SMS text and returns {signature or keyword, keyword, code},
 * or null. getVerCode rejects texts over 160 GBK bytes, normalizes brackets and punctuation with
 * filter, then calls getTypeAndCode. That method tries a strict keyword-then-code pattern first.
 * Failing that, on texts up to 120 bytes, it requires a single distinct candidate code and tries
 * keyword-before-code, then code-before-keyword. The text left after removing the match is
 * searched for a bracketed sender signature to fill the first slot.
 */
package cn.com.xy.sms.sdk.Iservice;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseUtilVerCode {
	static String vcRegex = "(?:验证|认证|交易|激活|兑换|(?:随机|上网|验证|初始|动态|临时)?密|校验|动态|随机|抽奖|验证代|确认|核验|授权|付款|支付|附加)码|短信口令|密令|驗證碼";
	static Pattern vaPa = Pattern.compile(vcRegex);

	// 8、6、4位的数字或字母码
	static String vercodeStrictRegex = "(?<![\\-\\da-zA-Z#￥$%&*+=]|(?<![^\\da-zA-Z])[\\da-zA-Z]{3,10}[、, \\t])"
			+ "(\\d{8}|\\d{6}|[\\da-zA-Z]{6}|\\d{4}|[\\da-zA-Z]{4})"
			+ "(?![\\-\\da-zA-Z#￥$%&*+=]|[、, \\t][\\da-zA-Z]{3,10}(?:(?![\\da-zA-Z])))";
	static Pattern vercodeStrictPa = Pattern.compile(vercodeStrictRegex);

	// 3到10位的数字或字母码
	static String vercodeRegex = "(?<![\\-\\da-zA-Z#￥$%&*+=]|(?<![^\\da-zA-Z])[\\da-zA-Z]{3,10}[、, \\t.])"
			+ "([\\da-zA-Z]{3,10})"
			+ "(?![\\da-zA-Z]|[、, \\t.][\\da-zA-Z]{3,10}(?:(?![\\-\\da-zA-Z#￥$%&*+=])))";
	static Pattern vercodePa = Pattern.compile(vercodeRegex);

	// 验证词在前，同一分句内的码在后
	static String codeRegex1 = "(" + vcRegex
			+ ")(?![编序]号)[^，,;；\\r\\n.。！!【\\[]*?[为是]?[：:, ]?"
			+ "[【(（\\[〔]?(?<!(?:\\.|拨打?|致电?|呼叫|尾号|电话|卡号|已于|传真至?)[:： ]?)" + vercodeStrictRegex
			+ "[\\])）】〕]?(?![年月日号分秒：:#￥$%&*]|小时|个|的|张|条|万|兆|于\\d)";
	/**
	 * Group 1 is the keyword and group 2 the code; a code after words like 拨打, 电话 or 尾号, or
	 * followed by a date or unit character, is not taken.
	 */
	static Pattern codePa1 = Pattern.compile(codeRegex1);

	// 只在验证词后提取码
	static String codeStrictRegex = "(" + vcRegex + ")(?![编序]号)"
			+ "[为是]?[：: ]?[【(（\\[〔]?" + vercodeRegex
			+ "[\\])）】〕]?(?![年月日号分秒：:#￥$%&*]|小时|个|的|张|条|万|兆)";
	static Pattern codeStrictPa = Pattern.compile(codeStrictRegex);

	// 码在前，验证词在后
	static String codeRegex2 = "(?<!(?:\\.|拨打?|致电?|呼叫|尾号|号码|电话|卡号|已于|账[号户]|传真至?|发送至?|[号为是]|至|卡)[:： ]?)[【(（\\[〔]?"
			+ vercodeStrictRegex + "[\\])）】〕]?"
			+ "(?![年月日号分秒：:#￥$%&*]|小时|个|的|张|条|万|兆|于\\d)"
			+ "(?:[^，,;；\r\n.。！!\\-\\>将会把]*?|进行)("
			+ vcRegex
			+ ")(?![\\u4e00-\\u9fa5])";
	/**
	 * Here group 1 is the code and group 2 the keyword, the reverse of the other patterns, which
	 * is why the caller reads them swapped.
	 */
	static Pattern codePa2 = Pattern.compile(codeRegex2);

	/**
	 * Any match disqualifies a bracketed text as a signature: a URL or domain, or warning and
	 * contact words.
	 */
	static String corpOutRegex = "(?:(?:http|https|ftp)://)?(?:[a-zA-Z0-9]{1,30})"
			+ "(?:\\.[a-zA-Z0-9]{1,30}){1,4}(?:[/?][^\\s]+)?|谨防|诈骗|(?:温馨|特别)?提[醒示]|泄露|回复|屏蔽|拨打|[致速]电|呼叫";
	static Pattern corpOutPa = Pattern.compile(corpOutRegex);
	
	static String signTagFilter = "([\\[〔])|([〕\\]])";
	static Pattern signTagPa = Pattern.compile(signTagFilter);
	static String splitFilter = "[、 \\t]";
	static Pattern splitPa = Pattern.compile(splitFilter);
	/**
	 * Used to mask URLs and years such as 2020年 before candidates are counted, so their digits are
	 * not taken for codes.
	 */
	static String cleanFilter = "(?:(?:http|https|ftp)://)?(?:[a-zA-Z0-9]{1,30})(?:\\.[a-zA-Z0-9]{1,30}){1,4}"
			+ "(?:[/?][?a-zA-Z\\d&=#%@*$]+)?|[\\d]+年";
	static Pattern cleanPa = Pattern.compile(cleanFilter);
	private static String warning = "请注意保密哦！";

	/**
	 * 标签转义
	 */
	private static String filter(String msg) {
		// Rewrites [ and 〔 to 【, and ] and 〕 to 】, so later patterns only need one bracket style.
		Matcher signTagMatcher = signTagPa.matcher(msg);
		if (signTagMatcher.find()) {
			StringBuffer filteredMsg = new StringBuffer();
			do {
				String left = signTagMatcher.group(1);
				String right = signTagMatcher.group(2);
				if (left != null) {
					signTagMatcher.appendReplacement(filteredMsg, "【");
				}
				if (right != null) {
					signTagMatcher.appendReplacement(filteredMsg, "】");
				}
			} while (signTagMatcher.find());
			signTagMatcher.appendTail(filteredMsg);
			msg = filteredMsg.toString();
		}
		// Collapses a run of colons or spaces to its first character, e.g. "码： 1234" becomes
		// "码：1234".
		msg = msg.replaceAll("([:： ])[:： ]+", "$1");
		// After a punctuation mark, a 【…】 whose content itself contains sentence punctuation is
		// dropped and replaced by a colon, leaving only signature-like brackets.
		String regex = "([,，。；！!;\\?][^【,，。；！!;\\?]*)【(?=[^】]*[,，。；！!;\\?])[^】]+】";
		msg = msg.replaceAll(regex, "$1:");
		return msg;
	}

	private static boolean validSign(String corp) {
		return corp != null && corp.trim().length() > 0
				&& !corpOutPa.matcher(corp).find();
	}

	private static String getCorp(String filterMsg) {
		String corp = null;
		int end = filterMsg.length() - 1;
		int lastIdx = -1;
		// Prefers a 【…】 closing the text; otherwise a 【 at index 0, unless it is the same bracket
		// already rejected.
		if (end >= 0 && '】' == filterMsg.charAt(end)
				&& (lastIdx = filterMsg.lastIndexOf('【')) != -1) {
			corp = filterMsg.substring(lastIdx + 1, end);
			if (validSign(corp)) {
				return corp;
			}
		}
		int idx = filterMsg.indexOf("【");
		if (idx != lastIdx && idx == 0
				&& (end = filterMsg.indexOf('】', idx)) > idx) {
			corp = filterMsg.substring(idx + 1, end);
			if (validSign(corp)) {
				return corp;
			}
		}
		return null;
	}

	private static int getMsgLength(String msg) {
		try {
			// Counts GBK bytes, so a Chinese character counts 2 and the 120-byte limit equals 60
			// such characters; falls back to the platform charset.
			return msg.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			return msg.getBytes().length;
		}
	}

	private static String[] getTypeAndCode(String filterMsg) {
		Matcher matcher = null;
		String[] res = null;
		int idx;
		// The strict match is returned at once, with no length limit and no ambiguity check.
		if ((matcher = codeStrictPa.matcher(filterMsg)).find()) {// 格式限制
			StringBuffer filteredMsg = new StringBuffer();
			String tag = matcher.group(1);
			String code = matcher.group(2);
			matcher.appendReplacement(filteredMsg, "");
			matcher.appendTail(filteredMsg);
			res = new String[] { filteredMsg.toString(), tag, code };
		} else if (getMsgLength(filterMsg) > 120) {
			System.out.print("超长60 ");
			return null;
		} else {// 获取短信中的验证码
			String newMsg = cleanPa.matcher(filterMsg).replaceAll("干扰");
			matcher = vercodeStrictPa.matcher(newMsg);
			int count = 0;
			Map<String, String> dealRepeat = new HashMap<String, String>();
			while (matcher.find()) {
				String candidate = matcher.group(1);
				count++;
				// A repeated candidate is masked in filterMsg and count drops by 2, undoing both
				// occurrences: candidates 1234, 1234 give count 1, 2, then 0.
				if (count > 1 && dealRepeat.containsKey(candidate)) {
					filterMsg = filterMsg.replace(candidate, "重复");
					count = count - 2; // 验证码计数器归位
				}
				dealRepeat.put(candidate, null);
			}
			// More than one distinct candidate makes the code ambiguous.
			if (count > 1) {
				System.out.print("模糊 ");
				return null;
			}
			if ((matcher = codePa1.matcher(filterMsg)).find()) {
				StringBuffer filteredMsg = new StringBuffer();
				String tag = matcher.group(1);
				String code = matcher.group(2);
				matcher.appendReplacement(filteredMsg, "");
				matcher.appendTail(filteredMsg);
				res = new String[] { filteredMsg.toString(), tag, code };
			}

			if (res == null
					&& (matcher = codePa2.matcher(filterMsg)).find()) {
				StringBuffer filteredMsg = new StringBuffer();
				String code = matcher.group(1);
				String tag = matcher.group(2);
				matcher.appendReplacement(filteredMsg, "");
				matcher.appendTail(filteredMsg);
				res = new String[] { filteredMsg.toString(), tag, code };
			}

			// 码在短信中出现不止一次则不可信
			if (res != null && (idx = filterMsg.indexOf(res[2])) != -1) {
				idx = filterMsg.indexOf(res[2], idx + 1);
				if (idx != -1) {
					return null;
				}
			}

		}
		return res;
	}

	public static String[] getVerCode(final Map<String, String> formatData, String infoType, String filterMsg) {
		String[] res = null;
		if (getMsgLength(filterMsg) > 160) {
			System.out.print("超长80 ");
			return null;
		}

		filterMsg = filter(filterMsg);
		res = getTypeAndCode(filterMsg);
		if (res != null) {
			String corp = getCorp(res[0]);
			// The sender signature is preferred; without one, the matched keyword fills the first
			// slot.
			res[0] = (corp == null) ? res[1] : corp;
		}
		return res;
	}

	/**
	 * Replaces every match; a null replacement means empty, and $ or \ in it are read as group
	 * references and escapes by appendReplacement.
	 */
	public static String replace(String msg, Pattern pattern, String replace) {
		Matcher matcher = pattern.matcher(msg);
		if (matcher.find()) {
			if(replace==null){
				replace="";
			}
			StringBuffer matchedMsg = new StringBuffer();

			do {
				matcher.appendReplacement(matchedMsg, replace);

			} while (matcher.find());

			matcher.appendTail(matchedMsg);

			msg = matchedMsg.toString();

		}
		return msg;
	}
}
