/*
 * Static helpers that convert loosely typed input (objects, strings, arrays) into integers,
 * doubles, dates, times and comma lists, and format them back into strings. Most parsers swallow
 * exceptions and return null, -1, 0.0 or the input unchanged instead of throwing, so callers must
 * check the return value. Time-of-day values travel as seconds since midnight: IntegerToTime and
 * TimetoInteger are inverses, and StringToTime chains StringToInteger into IntegerToTime.
 * StringArrayToString writes comma lists that StringToIntegerList can read back.
 */
package com.lannotix.cloudapps.uitl;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConvertUtil {
	
	/**
	 * Returns null for null, "", or any text Integer.parseInt rejects, such as "12a" or " 5" with
	 * a space.
	 */
	public static Integer StringToInteger(Object value)
	{
		Integer result = null;
		if (value!=null&&!value.equals("")){
			try{
				result = Integer.parseInt(value.toString());
			}
			catch(Exception ex){
				
			}
		}
		return result;
	}
	
	/**
	 * Accepts one or more digits, '-' or '+', so "" fails and "+86-10" passes; a null argument
	 * throws NullPointerException.
	 */
	public static boolean isPhone(String str)
	{
		return str.matches("^[0-9\\-\\+]+");
	}
	
	public static boolean isEmail(String str)
	{
		boolean result = false;
		if (str!=null&&!"".equals(str)){
			String valid = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	        Pattern p = Pattern.compile(valid);
	        Matcher m = p.matcher(str);
	        result = m.matches();
		}
        return result; 
	}
	
	/**
	 * Skips null and empty elements; with join the list is wrapped in commas, so {"1",null,"2"}
	 * gives ",1,2," and without join gives "1,2".
	 */
	public static String StringArrayToString(Object[] values,Boolean join)
	{
		if (values!=null){
			StringBuffer sb = new StringBuffer();
			if (join){
				sb.append(",");
			}
			// Records the length after the leading comma so that comma does not count as an
			// element when deciding whether a separator is needed.
			int first = sb.length();
			for(int i=0;i<values.length;i++){
				Object str = values[i];
				if (str!=null&&!str.toString().equals("")){
					if (sb.length()>first){
						sb.append(",");
					}
					sb.append(str);
				}
			}
			if (join){
				sb.append(",");
			}
			return sb.toString();
		}
		else{
			return "";
		}
	}
	
	/**
	 * Defaults to the comma-wrapped form.
	 */
	public static String StringArrayToString(Object[] values)
	{
		return StringArrayToString(values,true);
	}
	
	public static List<Integer> StringToIntegerList(String value)
	{
		List<Integer> list = new ArrayList<Integer>();
		if (value!=null){
			// split drops trailing empty pieces, and a leading empty piece fails parsing below, so
			// ",1,2," yields [1, 2].
			String[] strIds = value.split(",");
			if (strIds!=null&&strIds.length!=0){
				for(int i=0;i<strIds.length;i++){
					try{
						// Pieces that do not parse are skipped rather than failing the whole list;
						// "1, 2,3" gives [1, 3] because " 2" has a space.
						list.add(Integer.parseInt(strIds[i]));
					}
					catch(Exception ex){
						
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Text that is not a whole number of seconds comes back unchanged.
	 */
	public static String StringToTime(String value,String fmt)
	{
		Integer val = ConvertUtil.StringToInteger(value);
		if(val!=null){
			return ConvertUtil.IntegerToTime(val, fmt);
		}
		return value;
	}
	
	public static String IntegerToTime(Integer value,String fmt)
	{
		// A null value formats as midnight.
		if (value==null){value=0;}
		String result = value.toString();
		if (value!=null){
			if (fmt==null||fmt.equals("")){
				fmt = "HH:mm:ss";
			}
	        Date d = new Date();
	        // The value is seconds since midnight placed into today's date: 3725 gives hours 1,
	        // minutes 2, seconds 5, so "01:02:05" with the default format.
	        d.setHours(value/3600);
	        d.setMinutes(value/60%60);
	        d.setSeconds(value%60);
	        result = new SimpleDateFormat(fmt).format(d);
		}
		return result;
	}
	
	public static Integer TimetoInteger(String value)
	{
		// Inverse of IntegerToTime: "01:02:05" gives 3600 + 120 + 5 = 3725. Parts that do not
		// parse add nothing, and a null argument throws NullPointerException.
		String[] vals = value.split(":");
		Integer result = 0;
		if (vals.length>0&&StringToInteger(vals[0])!=null){
			result = StringToInteger(vals[0])*60*60;
		}
		if (vals.length>1&&StringToInteger(vals[1])!=null){
			result += StringToInteger(vals[1])*60;
		}
		if (vals.length>2&&StringToInteger(vals[2])!=null){
			result += StringToInteger(vals[2]);
		}
		return result;		
	}
	
	public static java.util.Date StringToDateTime(String value)
	{
		return StringToDateTime(value,null);
	}
	
	/**
	 * An explicit format wins; otherwise strings longer than 10 characters are read as date and
	 * time, shorter ones as a date only. Any parse failure gives null.
	 */
	public static java.util.Date StringToDateTime(String value,String fmt)
	{
		java.util.Date date=null;
		try{
			if (value!=null){
				if (fmt!=null){
					date = new SimpleDateFormat(fmt).parse(value);
				}
				else{
					if (value.length()>10){
						date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
					}
					else{
						date = new SimpleDateFormat("yyyy-MM-dd").parse(value);
					}
				}
			}
		}
		catch(Exception ex){
			
		}
		return date;		
	}
	
	/**
	 * Same length rule as StringToDateTime without a format.
	 */
	public static java.util.Date StringToDate(String value)
	{
		java.util.Date date=null;
		try{
			if (value!=null){
				if (value.length()>10){
					date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
				}
				else{
					date = new SimpleDateFormat("yyyy-MM-dd").parse(value);
				}
			}
		}
		catch(Exception ex){
			
		}
		return date;		
	}
	
	public static String DataToString(Date date)
	{
		return DataToString(date,"yyyy-MM-dd");
	}
	
	/**
	 * A null date gives "" instead of throwing.
	 */
	public static String DataToString(Date date,String format)
	{
		if (date==null){
			return "";
		}
		else{
			return new SimpleDateFormat(format).format(date);
		}
	}
	
	/**
	 * Exactly "" becomes null and anything else is trimmed; "  " is trimmed to "" since the empty
	 * check comes first.
	 */
	public static String StringToString(String value)
	{
		if (value!=null&&value.equals("")){
			value=null;
		}
		else if (value!=null){
			value=value.trim();
		}
		return value;
	}
	
	/**
	 * Decodes percent escapes and '+' as UTF-8, so "a%20b+c" gives "a b c"; if decoding fails the
	 * input comes back as it was.
	 */
	public static String UricodeToString(String value)
	{
		try{
			value = URLDecoder.decode(value, "utf8");
		}
		catch(Exception ex){
			
		}
		return value;
	}
	
	/**
	 * Returns -1 for blank or unparsable text; the trim is only used for the blank check, so " 5"
	 * also gives -1.
	 */
	public static int StringToInt(String value)
	{
		int v = -1;
		if (value!=null&&!value.trim().equals("")){
			try{
				v = Integer.parseInt(value);
			}
			catch(Exception ex){
				
			}
		}
		return v;
	}
	
	/**
	 * Null or blank gives 0.0, but text that does not parse gives null, so callers see two
	 * different empty results.
	 */
	public static Double StringToDouble(Object value)
	{
		Double d=null;
		if (value!=null&&!value.toString().trim().equals("")){
			try{
				d = Double.parseDouble(value.toString());
			}
			catch(Exception ex){
				
			}
		}
		else{
			d = 0.0;
		}
		return d;
	}
	
	public static String HideTelephone(String telephone)
	{
		if (telephone==null||telephone.equals("")){
			return "";
		}
		else if (telephone.length()>4){
			// Keeps everything except the last four characters, then "***" and the final
			// character: "12345678" becomes "1234***8". Four or fewer characters become "****".
			return telephone.substring(0, telephone.length()-4)+"***"+telephone.substring(telephone.length()-1);
		}
		else{
			return "****";
		}
	}
	
	public static String ParseMobileOrEmail(String value)
	{
		if (value!=null){
			StringBuffer sb = new StringBuffer();
			String[] val = value.split(";");
			for(String item:val){
				int start = item.indexOf("<");
				if (start==-1){
					sb.append(item+",");
				}
				else{
					int end = item.indexOf(">", start);
					// A missing '>' takes the rest of the entry after '<'.
					sb.append(item.substring(start+1,end==-1?item.length():end)+",");
				}
			}
			return sb.toString();
		}
		return "";
	}
	
	/**
	 * Escapes the object's text for use inside a JSON string literal without adding the
	 * surrounding quotes; null gives "".
	 */
	public static String ObjectToJson(Object obj)
	{
		if (obj!=null){
			
			String s = obj.toString();
			   StringBuffer sb = new StringBuffer(); 
		        for (int i=0; i<s.length(); i++) { 
		            char ch = s.charAt(i); 
		            switch (ch) { 
		            case '"': 
		                sb.append("\\\""); 
		                break; 
		            case '\\': 
		                sb.append("\\\\"); 
		                break; 
		            case '/': 
		                sb.append("\\/"); 
		                break; 
		            case '\b': 
		                sb.append("\\b"); 
		                break; 
		            case '\f': 
		                sb.append("\\f"); 
		                break; 
		            case '\n': 
		                sb.append("\\n"); 
		                break; 
		            case '\r': 
		                sb.append("\\r"); 
		                break; 
		            case '\t': 
		                sb.append("\\t"); 
		                break; 
		             
		            default: 
		                sb.append(ch); 
		            } 
		        } 
		        return sb.toString();
		}
		return "";
	}
}
