/*
 * Keeps game statistics in static state: 25 int counters and two Hashtables of occurrence counts.
 * buildReport turns all of this into one '|'-separated string and saves it to a single RMS record.
 * flushReport later sends that record and clears it. Between a build and a flush, only the most
 * recently built report is kept.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 游戏统计：记录计数，生成报告字符串并保存在RMS中。
 */
public final class Stats {
	
	private static int[] counters = new int[25];
	private static final Hashtable countsByValue = new Hashtable();
	private static final Hashtable countsByKey = new Hashtable();
	
	private static long lastTick = 0;
	public static long sessionStart = 0;
	private static long lastSave = 0;
	private static String reportRecord = "QQRMS_Report";
    
	/**
	 * Out-of-range indexes are silently ignored. setValue does the same.
	 */
	public static void increment(int counter) {
		if(counter < 0 || counter >= counters.length) {
			return;
		}
		counters[counter]++;
	}
	
	public static void setValue(int counter, int value) {
		if(counter >= 0 && counter < counters.length) {
			counters[counter] = value;
		}
	}
	
	/**
	 * Counts how many times each key has been seen. The first call stores 1, and each later call
	 * replaces the entry with the old count plus one.
	 */
	public static void countValue(int key) {
		Integer k = new Integer(key);
		Object v = null;
		
		if((v = countsByValue.get(k)) != null) {
				try {
					v = new Integer(((Integer) v).intValue() + 1);
					countsByValue.remove(k);
				} catch(Exception e) { }
		}
		else {
			v = new Integer(1);
		}
		
		countsByValue.put(k, v);
	}

	/**
	 * Counts pairs under a string key "key_value". For example, countKeyed(3, 7, x) twice leaves
	 * "3_7" mapped to 2, which the report writes as "3_7_2".
	 */
	public static void countKeyed(int key, int value, int reserved) {
        String valueText = new Integer(value).toString(),
               countKey = key + "_" + valueText;
		Object counted = null;

		if((counted = countsByKey.get(countKey)) != null) {
			try {
				counted = new Integer(((Integer) counted).intValue() + 1);
				countsByKey.remove(countKey);
			} catch(Exception e) { }
		}
		else {
			counted = new Integer(1);
		}
		countsByKey.put(countKey, counted);
	}
	
	
	/**
	 * The report layout is "|8|", then all 25 counters each followed by '|', then "0000|", then
	 * the keyed counts, then the value counts. Each count group is comma-joined and ends with '|'.
	 * Order within a group follows Hashtable enumeration. Counters 4 to 8 are overwritten here
	 * before writing.
	 */
	public static void buildReport() {
		StringBuffer sb = new StringBuffer();
		String separator = "|";
		sb.append(separator);
		sb.append(8);
		sb.append(separator);
		counters[4] = 0;
		counters[5] = 6;
		// 会话时长（秒），最多记为一天
		long now = System.currentTimeMillis();
		long start = sessionStart;
		int seconds;
		// Without a start time, or when the clock reads earlier than the start, the duration is 0.
		// Anything over a day is capped. For example, a 90-second session gives 90.
		if (start > 0L && now - start > 86400000L) {
			seconds = 86400;
		} else {
			seconds = (int) (start > 0L && now - start >= 0L ? (now - start) / 1000L : 0L);
		}
		counters[6] = seconds;
		counters[7] = 0;
		counters[8] = 0;
		for (int i = 0; i < counters.length; ++i) {
			sb.append(counters[i]);
			sb.append(separator);
		}
		// Writes the literal "0000" followed by a separator.
		sb.append('0');
		sb.append('0');
		sb.append('0');
		sb.append('0');
		sb.append(separator);
		Enumeration e;
		
		for(e = countsByKey.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			sb.append(key + "_" + countsByKey.get(key));
			if(!e.hasMoreElements()) 
				break;
			sb.append(",");
		}
		sb.append(separator);
		for(e = countsByValue.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			sb.append( key + "_" + countsByValue.get( key ) );
			if( !e.hasMoreElements() ) {
				break;
			}
			sb.append( "," );
		}
		sb.append( separator );
		
		saveReport( sb.toString() );
	}
	
	/**
	 * A missing, unreadable or empty record sends nothing. After a send the record is overwritten
	 * with an empty string, so the same report is not sent twice.
	 */
	public static void flushReport() {
		String report = null;
		if((report = loadReport()) != null && report.length() > 0) {
			CommandHandler.sendReport(report);
			saveReport("");
		}
	}
	
	/**
	 * The string is stored in writeUTF form as the only entry of the record. A null string is
	 * stored as empty.
	 */
	private static void saveReport(String s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
		try {
			if(s == null) dos.writeUTF("");
			else dos.writeUTF(s);
		}catch(Exception e) { }
		byte[][] data = { baos.toByteArray() };
		SafeBrowserView.writeRecords( reportRecord, data );
	}
	
	/**
	 * Any failure is swallowed and yields null, such as having no data or an empty record set.
	 * flushReport treats null like an empty report.
	 */
	private static String loadReport() {
		String str = null;
		byte[][] data = SafeBrowserView.readRecords( reportRecord );
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream( data[ 0 ] );
            DataInputStream dis = new DataInputStream( bais );
			str = dis.readUTF();
		} catch( Exception e ) { }
		return str;
	}
	
}
