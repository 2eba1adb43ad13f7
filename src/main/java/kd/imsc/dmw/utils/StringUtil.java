/*
 * Collects static string helpers for blank checks, trimming, URL coding, joining, SQL literal
 * quoting, truncation and sentence-ending punctuation. The methods share no state. Several come in
 * String and Object pairs, and the Object forms work on toString().
 */
package kd.imsc.dmw.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;

/**
 * 字符串工具类
 *
 */
public class StringUtil 
{
	/**
	 * 含义：.
	 */
	public static final String DOT = ".";

	/**
	 * .
	 */
	public static final char DOT_CHAR = '.';

	/**
	 * .
	 */
	public static final String EmptyString = "";

	/**
	 * 逗号。
	 */
	public static final String COMMA = ",";

	private StringUtil()
	{
	}

	/**
	 * Returns defaultValue for null or all-whitespace input and the trimmed text otherwise. trim("
	 * a ", "x") gives "a", and trim("   ", "x") gives "x".
	 */
	public static String trim( String s, String defaultValue )
	{
		if (s == null)
		{
			return defaultValue;
		}
		s = s.trim();
		return (s.length() == 0) ? defaultValue : s;
	}

	/**
	 * 判断字符串为空。
	 * 
	 * @param s
	 *            String.
	 * @return boolean.
	 */
	public final static boolean isEmpty( String s )
	{
		return (s == null || s.trim().length() == 0);
	}

	/**
	 * 判断字符串为空。
	 * 
	 * @param s
	 *            Object.
	 * @return boolean.
	 */
	public final static boolean isEmpty( Object s )
	{
		// A DynamicObjectCollection is empty only when it has no rows. Any other object is empty
		// when it is null or its trimmed text is blank.
		if(s instanceof DynamicObjectCollection)
		{
			return ((DynamicObjectCollection)s).isEmpty();
		}
		return (s == null || s.toString().trim().length() == 0);

	}

	/**
	 * 不为空。
	 * 
	 * @param s
	 *            String。
	 * @return boolean。
	 */
	public final static boolean isNotEmpty( String s )
	{
		return !isEmpty( s );
	}
	/**
	 * 不为空。
	 * 
	 * @param s
	 *            Object。
	 * @return boolean。
	 */
	public final static boolean isNotEmpty( Object s )
	{
		return !isEmpty( s );
	}

	/**
	 * URL 编码。
	 * 
	 * @param s
	 *            String。
	 * @return String。
	 */
	public final static String urlEncode( String s )
	{
	   
		String encodeStr = null;
		try
		{
			// URLEncoder turns spaces into + and other reserved characters into UTF-8 percent
			// escapes. UTF-8 is always supported, so the fallback to the input is not expected to
			// run.
			encodeStr = URLEncoder.encode( s, StandardCharsets.UTF_8.name() );
		}
		catch( UnsupportedEncodingException e )
		{
		    return s;
        }
		return encodeStr;
    }

	/**
	 * URL 解码。
	 * 
	 * @param s
	 *            String。
	 * @return String。
	 */
	public final static String urlDecode( String s )
	{
	   
		String decodeStr = null;
		try
		{
			decodeStr =  URLDecoder.decode( s, StandardCharsets.UTF_8.name() );
		}
		catch( UnsupportedEncodingException e )
		{
		    return s;
        }
		return decodeStr;
   }

	/**
	 * 验证多个字符串均不是空值。
	 * 
	 * @param values
	 * @return
	 */
	public static boolean areNotEmpty(String[] values) 
	{
		boolean result = true;
		// A null or empty array counts as false. Otherwise every value must be non-blank, so {"a",
		// " "} gives false.
		if (values == null || values.length == 0) 
		{
			result = false;
		} 
		else 
		{
			for (String value : values) 
			{
				result &= !isEmpty(value);
			}
		}
		return result;
	}

	/**
	 * 用分隔符拼接多个对象
	 * 
	 * @param elements
	 * @return
	 */
	public static String join(CharSequence delimiter, Object... elements) 
	{
		StringBuilder sbStr = new StringBuilder();
		for (int i = 0; i < elements.length; i++) 
		{     
			// Appends the delimiter after each element and then removes the last one, so join("-",
			// 1, 2) gives "1-2". A null element is written as null.
			sbStr.append(elements[i]).append(delimiter);     
		} 
		if (sbStr.length() > 0)
			sbStr.delete(sbStr.length() - delimiter.length(), sbStr.length());
		return sbStr.toString();
	}

	/**
	 * 转换成long list
	 * 
	 * @param strs
	 * @return
	 */
	public final static List<Long> convertToLong( String[] strs )
	{
		// A null array yields an empty list. Any entry that is not a decimal long makes
		// Long.parseLong throw NumberFormatException.
		int length = (strs == null) ? 0 : strs.length;
		List<Long> list = new ArrayList<Long>( length );
		if (length == 0)
			return list;
		
		for( int i = 0; i < length; i++ )
			list.add( Long.parseLong( strs[i] ) );
		return list;
	}

	public static boolean isNull(String o) {
		return (o == null) || (o.trim().equals(""));
	}

	public static boolean isNull(Object o) {
		return (o == null || isNull(o.toString()));
	}

	public static boolean isNotNull(String o) {
		return (o != null && o.trim().length() > 0);
	}

	public static final String toLowerCase(String o) {
		return isNotNull(o) ? o.toLowerCase() : o;
	}

	public static final String toLowerCase(Object o) {
		return isNotNull(o) ? o
				.toString().toLowerCase() : "";
	}

	public static boolean isNotNull(Object o) {
		return o != null && isNotNull(o.toString());
	}

	public static String join(Object[] strs, String splitChar) {
		if (strs == null)
			return "";
		// An empty array gives maxIndex -1, which the three-argument join returns as an empty
		// string.
		return join(strs, strs.length - 1, splitChar);
	}

	public static String join(Collection<?> c, String seperator) {
		if (CollectionUtils.isEmpty(c))
			return "";

		final Object[] objects = c.toArray();
		return join(objects, seperator);
	}

	public static String joinToSql(List<String> c, String seperator) {

		if (CollectionUtils.isEmpty(c))
			return "";

		// Each value is wrapped in single quotes with any embedded quote doubled, so [a, O'Neil]
		// joined by a comma gives 'a','O''Neil'.
		final Object[] objects = new Object[c.size()];

		for (int i = 0; i < c.size(); i++) {
			Object o = c.get(i);
			// 转义单引号，防止拼接 SQL 时注入
			objects[i] = "'" + String.valueOf(o).replace("'", "''") + "'";
		}

		return join(objects, seperator);
	}

	/**
	 * Writes elements 0 through maxIndex inclusive with splitChar between them, so maxIndex must
	 * be below strs.length. maxIndex 1 on {a, b, c} with / gives a/b.
	 */
	public static String join(Object[] strs, int maxIndex, String splitChar) {
		if (strs == null)
			return "";
		if (maxIndex == -1)
			return "";

		StringBuilder b = new StringBuilder();
		for (int i = 0;; i++) {
			b.append(strs[i]);
			if (i == maxIndex)
				return b.toString();
			b.append(splitChar);
		}
	}

	/**
	 * 分割 ,
	 * 
	 * @param strs
	 * @return
	 */
	public static List<String> toList(String strs) {
		// Splits on commas without trimming and drops trailing empty pieces, so "a, b," gives
		// ["a", " b"]. The list from Arrays.asList has a fixed size, so calling add or remove on
		// it throws UnsupportedOperationException.
		if (kd.bos.util.StringUtils.isNull(strs))
			return new ArrayList<String>(0);
		return Arrays.asList(strs.split(COMMA));
	}

	public static String getEmptyString() {
		return EmptyString;
	}

	/********
	 * 获取异常的详细信息
	 * @param e
	 * @return
     */
	public static String getErrorMsg(Exception e){
		StringBuilder sb = new StringBuilder();
		// A null message is appended as null, and each stack frame follows on its own line ending
		// in CRLF.
		sb.append(e.getMessage()).append("\r\n");
		StackTraceElement[] traceElements = e.getStackTrace();
		for (StackTraceElement traceElement:traceElements){
			sb.append(traceElement).append("\r\n");
		}
		return sb.toString();
	}

	public static String rtrim(String s){
		if (s == null || s.length() < 1) {
			return s;
		}
		char[] c = s.toCharArray();
		int l;
		// Steps back over trailing characters at or below the space code, which includes tabs and
		// newlines, so "ab \t" becomes "ab"; leading characters are kept.
		for (l = s.length(); l > 0 && c[l - 1] <= ' '; l--) {}
		return l < c.length ? s.substring(0, l) : s;
	}

	// 返回 data 如果data大于length 则返回 substring + ...
	public static String subDataDeal(String data,int length){
		if(data==null){
			return null;
		}
		if(data.length()>length){
			// Keeps length - 3 characters and adds three dots, so the result is exactly length
			// long: ("abcdefgh", 5) gives "ab...".
			return data.substring(0,length-3)+"...";
		}else {
			return data;
		}
	}

	public static String strConnect(String... strs){
		StringBuilder stringBuilder =new StringBuilder();
		for (String str:strs){
			stringBuilder.append(str);
		}
		return stringBuilder.toString();
	}

	public static String strDeleteLast(String param){
		if(kd.bos.util.StringUtils.isEmpty(param)){
			return param;
		}
		return param.substring(0, param.length() - 1);
	}

	public static String toString(Object o) {
		if (o == null) {
			return null;
		}
		// A BigDecimal is rendered without an exponent, so 1E+3 becomes 1000. Other values are
		// trimmed, and blank text becomes null.
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		}
		String s = o.toString();
		if (s == null) {
			return null;
		}
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	public static String addPeriodIfMissing(String input) {
		if (input == null || input.isEmpty()) {
			return "";
		}
		char lastChar = input.charAt(input.length() - 1);
		// A trailing ASCII period, ! or full-width ！ is replaced by a full-width period. A
		// trailing ?, ？ or full-width period is kept as it is. Any other ending gets a full-width
		// period appended, so "失败!" becomes "失败。". Null or empty input returns an empty string.
		if (lastChar == '.' || lastChar == '!' || lastChar == '！') {
			// 将最后一个字符替换为句号
			return input.substring(0, input.length() - 1) + "。";
		} else if (lastChar != '。' && lastChar != '?' && lastChar != '？') {
			// 如果没有结尾标点符号，则添加句号
			return input + "。";
		}
		return input;
	}

}
