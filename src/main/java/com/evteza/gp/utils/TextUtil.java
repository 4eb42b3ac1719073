/*
 * Stateless string helpers that clean whitespace, validate names, identity numbers and card
 * validity periods, format ID numbers, phone numbers, slot ids, speeds and amounts, convert
 * between lists and comma text, split and join on literal dividers, and parse numbers with a
 * fallback. Each method stands alone. The only shared state is the two precompiled identity-number
 * patterns that isIDNOLegal reads, and getSpeed reads its unit text from the application's
 * resources.
 */
package com.evteza.gp.utils;

import android.text.TextUtils;

import com.evteza.gp.R;
import com.evteza.gp.XApp;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

	/**
	 * <br> Description: 去除所有的空格
	 * 
	 * @param str
	 */
	public static String replaceBlank(String str) {
		if (str == null) {
			return null;
		}
		String dest = "";
		// The \s* alternative already covers tabs, carriage returns and newlines, so every
		// whitespace run is removed, e.g. " a b\n" becomes "ab".
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(str);
		dest = m.replaceAll("");
		return dest;
	}

	/**
	 * <br> Description: 判断名字是否合法
	 * 
	 * @param name
	 */
	public static boolean isNameLegal(String name) {
		// Accepts lengths 2 to 5 inclusive, counted in chars, e.g. "ab" passes and "abcdef" fails.
		return (!TextUtils.isEmpty(name) && name.length() >= 2 && name.length() < 6);
	}

    /**
     * 18-character form: six digits with a non-zero first digit, a four-digit year not starting
     * with 0, a two-digit month, a two-digit day and four more digits.
     */
    public static final Pattern patternSfzhm1 = Pattern.compile("^[1-9]\\d{5}[1-9]\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{4}$");

    /**
     * 15-character form: eight digits with a non-zero first digit, a month, a day and three more
     * digits.
     */
    public static final Pattern patternSfzhm2 = Pattern.compile("^[1-9]\\d{7}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}$");

	/**
	 * <br> Description: 判断身份证号码是否有效
	 * 
	 * @param idno
	 */
	public static boolean isIDNOLegal(String idno) {
		if (TextUtils.isEmpty(idno)) {
			return false;
		}
		// A trailing x or X becomes 0 so the all-digit patterns can accept it. Only the last
		// character is replaced.
		idno = idno.toLowerCase();
		if(idno.endsWith("x")){
			idno = idno.substring(0, idno.length() - 1) + "0";
		}
		Matcher matcher1 = patternSfzhm1.matcher(idno);
		Matcher matcher2 = patternSfzhm2.matcher(idno);
		// Both patterns are anchored and fixed in length, so an 18-char input can only match the
		// first one and a 15-char input only the second; e.g. "12345619900101123X" becomes
		// "...1230" and passes.
		return (idno.length() == 15 || idno.length() == 18) && (matcher1.find() || matcher2.find());
	}

	public static String formatIDNO(String idno){
		if (TextUtils.isEmpty(idno)) {
			return "";
		}

		// Removes all spaces and then groups as 3-3-4-4-4, e.g. "123456789012345678" gives "123
		// 456 7890 1234 5678"; "12345" gives "123 45", and characters beyond the eighteenth are
		// dropped.
		idno = idno.trim().replace(" ","");
		int len = idno.length();
		if(len<=3){
			return idno;
		}
		String temp = idno.substring(0,3)+ " ";
		if(len<=6){
			temp += idno.substring(3,len);
			return temp;
		}
		temp += idno.substring(3,6)+ " ";
		if(len<=10){
			temp += idno.substring(6,len);
			return temp;
		}
		temp += idno.substring(6,10)+ " ";
		if(len<=14){
			temp += idno.substring(10,len);
			return temp;
		}
		temp += idno.substring(10,14)+ " ";
		if(len<=18){
			temp += idno.substring(14,len);
			return temp;
		}
		temp += idno.substring(14,18);
		return temp;
	}

	/**
	 * <br> Description: 把List中的字符串组装成一个以","隔开的String
	 * 
	 * @param list
	 */
	public static String List2String(List<String> list) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> iterator = list.iterator();
		while (iterator.hasNext()) {
			// Every element is followed by a comma, including the last one, e.g. ["a","b"] gives
			// "a,b,"; String2List drops that empty tail again.
			sb.append(iterator.next()+",");
		}
		return sb.toString();
	}


	/**
	 * <br> Description: 把由","隔开的String分割到一个ArrayList中
	 * 
	 * @param string
	 */
	public static ArrayList<String> String2List(String string) {
		ArrayList<String> list = new ArrayList<String>();
		if(!TextUtils.isEmpty(string)){
			// Empty pieces are skipped, e.g. "a,,b," gives [a, b].
			String[] strs = string.split(",");
			for(int i=0;i<strs.length;i++){
				String str = strs[i];
				if(!TextUtils.isEmpty(str)){
					list.add(str);
				}
			}
		} 
		return list;
	}
	
	public static boolean listStringNotNull(List<String> list) {
		// Only the first element is checked for emptiness.
		return (list!=null&&list.size()>0&&!TextUtils.isEmpty(list.get(0)));
	}
	
	/**
	 * <br> Description: 下载速度,保留整数位
	 * 
	 * @param speed
	 */
	public static String getSpeed(double speed) {
		// Math.round rounds half up to a whole number, e.g. 2.5 gives 3, and the unit text from
		// resources is appended.
		return Math.round(speed) + XApp.self().getString(R.string.down_page_speed_unit);
	}

	/**
	 * <br> Description: 分割手机号码，在第3位和第7位之后插入分隔符
	 * 
	 * @param phone
	 * @param interval
	 */
	public static String splitPhone(String phone, char interval) {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(phone)) {
			int len = phone.length();
			for (int i = 0; i < len; i++) {
				sb.append(phone.charAt(i));
				// A separator follows the 3rd and 7th characters, e.g. "12345678901" with '-'
				// gives "123-4567-8901", while "123" gives "123-".
				if (i == 2 || i == 6) {
					sb.append(interval);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * <br> Description: 判断两个String是否相同
	 * 
	 * @param str1
	 * @param str2
	 */
	public static boolean isStringEqual(String str1, String str2) {
		// Null-safe: two nulls count as equal, and exactly one null counts as unequal.
		if (str1 == null && str2 == null) {
			return true;
		} else if (str1 != null) {
			return str1.equals(str2);
		}
		return false;
	}

	/**
	 * <br> Description: 解析long值，失败则返回0
	 * 
	 * @param value
	 */
	public static long parseLongValue(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			// Any failure, including null or overflow, yields 0, which cannot be told apart from a
			// real "0".
			return 0;
		}
	}
	
	/**
	 * <br> Description: 解析int值
	 * 
	 * @param str
	 */
	public static int parseIntValue(String str){
		return parseIntValue(str, 0);
	}
	
	/**
	 * <br> Description: 解析int值
	 * 
	 * @param str
	 * @param defaultvalue
	 */
	public static int parseIntValue(String str,int defaultvalue){
		try {
			return Integer.parseInt(str);
		} catch (Throwable e) {
			// Catches any Throwable, e.g. "12a" or null returns defaultvalue.
			return defaultvalue;
		}
	}
	
	/**
	 * <br> Description: 格式化slotId，在3位内的为格式化为3位，超过3位的不进行处理
	 * 
	 * @param slotId
	 */
	public static String parseSlotId(int slotId) {
		String parsedValue = "";
		if (slotId < 0) {
			parsedValue = "000";
		} else {
			// Pads to three digits, e.g. 7 gives "007" and 1234 stays "1234"; negative values
			// became "000" above.
			parsedValue = String.format("%03d", slotId);
		}
		return parsedValue;
	}
	
	/**
	 * <br> Description: 根据某个符号来切割字符串
	 * 
	 * @param src
	 * @param divider
	 */
	public static String[] split(String src, String divider){
		if(src == null || divider == null || divider.length() == 0) {
			return null;
		}
		List<String> results = new ArrayList<String>();
		int pos = 0;
		while(true) {
			// The divider is matched literally, not as a regex.
			int index = src.indexOf(divider, pos);
			if(index < 0) {
				String lastString = src.substring(pos);
				results.add(lastString);
				break;
			}
			String subString = src.substring(pos, index);
			results.add(subString);
			pos = index + divider.length();
		}
		// Only trailing empty pieces are removed, e.g. split("a,,b,,", ",") gives [a, "", b]; an
		// empty src gives an empty array.
		for (int i = results.size() - 1; i >= 0; i--) {
			if(results.get(i).length() == 0){
				results.remove(i);
			} else {
				break;
			}
		}
		return results.toArray(new String[0]);
	}
	
	/**
	 * <br> Description: 把数组join成一个string
	 * 
	 * @param divider
	 * @param items
	 */
	public static String join(String divider, List<String> items) {
		if(items == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			String item = items.get(i);
			sb.append(item);
			// The divider goes only between items; a null item is appended as "null".
			if(i != items.size() - 1) {
				sb.append(divider);
			}
		}
		return new String(sb);
	}

	/**
	 * <br> Description: 把数组join成一个string，并编码
	 * 
	 * @param divider
	 * @param items
	 */
	public static String joinWithURLEncode(String divider, List<String> items) {
		if(items == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			String item = items.get(i);
			// Empty items are skipped, but the divider check uses the index, so ["a","b",""] with
			// "," gives "a,b,".
			if(!TextUtils.isEmpty(item)) {
				sb.append(URLEncoder.encode(item));
				if(i != items.size() - 1) {
					sb.append(divider);
				}
			}
		}
		return new String(sb);
	}

	/**
	 * <br> Description: 转换为人民币显示
	 * 
	 * @param total
	 */
	public static String toRMB(double total) {
		// Two decimal places with half-up rounding, e.g. 3.456 gives "3.46".
		return String.format("%.2f", total);
	}

	/**
	 * 格式化数字.
	 * 
	 * 
	 * @param value
	 *            要格式化的数值
	 * @param typeNum
	 *            保留小数点后的位数，不大于0时返回空串
	 */
	public static String decimalFormat(float value, int typeNum) {

		if (typeNum <= 0) {
			return "";
		}
		String typeStr = "";
		for (int i = 0; i < typeNum; i++) {
			if (i == 0) {
				typeStr += ".0";
			} else {
				typeStr += "0";
			}
		}

		// The pattern has no integer digit, so typeNum 2 builds ".00" and formats 3.14159f as
		// "3.14" and 0.5 as ".50".
		DecimalFormat decimalFormat = new DecimalFormat(typeStr);
		return decimalFormat.format(value);
	}

	/**
	 * <br> Description:判断是否是全中文
	 * @param str
	 */
	public static boolean isAllChinese(String str) {

		// Any char outside U+4E00 to U+9FA5 makes the result false; an empty string has no such
		// char and returns true.
		Pattern p = Pattern.compile("[^\\u4e00-\\u9fa5]");
		Matcher m = p.matcher(str);
		if (m.find()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * <br> Description:验证居住证有效期
	 * @param cardTime: 居住登记卡有效期    “20160201-20161231”
	 * @return  true：有效； false：无效
	 */
	public static boolean isValidCityCardTime(String cardTime){
		if(null!= cardTime && cardTime.contains("\u957f\u671f")){
			// The escaped marker text is replaced by 20991231, so such a period gets that fixed
			// end date.
			cardTime = cardTime.replace("\u957f\u671f","20991231");
		}
		if (!TextUtils.isEmpty(cardTime) && cardTime.length() >= 17) {
			// Start is chars 0 to 7 and end is everything from index 9, skipping the separator;
			// the length check of 17 or more covers 8 + 1 + 8.
			String stime = cardTime.substring(0, 8);
			String etime = cardTime.substring(9);
			SimpleDateFormat formatter = new SimpleDateFormat();
			formatter.setTimeZone(TimeUtil.TIMEZONE_SH);
			formatter.applyPattern("yyyyMMdd");
			String time = formatter.format(System.currentTimeMillis());
			// Fixed-width yyyyMMdd strings compare lexically in date order, with both ends
			// inclusive, e.g. today 20160615 lies within "20160201-20161231".
			if (time.compareTo(stime) >= 0 && (time.compareTo(etime)) <= 0) {
				return true;
			}
		}
		return false;
	}
}
