/*
 * Turns a push message string into a protocol version, a device address, a time string and four
 * lists of event values. The constructor only stores the text. eventParse must run first: it cuts
 * the text at the first '*', splits the rest on '$' and routes each token by its two-letter tag.
 * After that, isEvent, the list getters and the time getters read the filled fields.
 */
package com.tordetec.nguard.c2dm;

import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PushMessageParser {
	
	 public static final String PACKET_END = "*";
	 public static final String DELIMITERS	= "$";
	 String packet = "";
	
	 public final String LOG_TITLE = "[PushMessageParser] ";
	 
	 public boolean parseFlag = false;
	 
	 public final int EVENT_TYPE_MOTION=0;
	 public final int EVENT_TYPE_SENSOR=1;
	 public final int EVENT_TYPE_ALARM=2;
	 public final int EVENT_TYPE_VIDEO_LOSS=3;
	 
	 public String protocolVer = "";
	 public String macAddr = "";	// 디바이스 맥어뒤레스
	 String time = "";
	 ArrayList<String>	motion = new ArrayList<String>();
	 ArrayList<String>	sensor = new ArrayList<String>();
	 ArrayList<String>	alarm = new ArrayList<String>();
	 ArrayList<String>	videoLoss = new ArrayList<String>();
	 
	 public PushMessageParser(String pushMsg)
	 {
		 Log.i("push", "PushMessageParser construct : "+pushMsg);
		 packet = pushMsg;
		 
	 }
	 
	 public int eventParse()
	 {
		// packet이 null인지 아닌지를 판별해야한다.
		 
		int     result = -1;
		
		// Returns -1 for an empty message, -2 below when there is no '*' terminator, and 0 on
		// success.
		if ( "".equals(packet) || packet == null ) {
			return result;
		}
		// '*'확인해서 있는것만 처리 '*'가 있다면 그 부분만 파싱한다.
		if ( packet.indexOf(PACKET_END) != -1) {
			
			// Everything from the first '*' on is dropped; for example, "P:1$M:2*x" keeps
			// "P:1$M:2".
			packet = packet.substring(0,packet.indexOf(PACKET_END));
			Log.i("push", LOG_TITLE+"'*' delete : "+packet);
		} else
			return -2;

		int i;

		StringTokenizer ST = null;

		//split packet
		
		ST = new StringTokenizer(packet, DELIMITERS);

		while (ST.hasMoreElements())
		{
			String pushElement = (String) ST.nextElement();
			Log.i("push", LOG_TITLE+"push element : "+pushElement);
			
			// A tag is matched anywhere in the token, not only at its start, and the first test in
			// this order wins. The value is always taken from index 2 on, so "M:3" adds "3" to
			// motion. Tokens with no known tag are ignored.
			if (pushElement.indexOf("P:") != -1)
				this.protocolVer = pushElement.substring(2);
			else if (pushElement.indexOf("D:") != -1)	// macAddress
				this.macAddr = pushElement.substring(2);
			else if (pushElement.indexOf("T:") != -1)	// time
				this.time= pushElement.substring(2);
			else if (pushElement.indexOf("M:") != -1)
				this.motion.add(pushElement.substring(2));
			else if (pushElement.indexOf("S:") != -1)
				this.sensor.add(pushElement.substring(2));
			else if (pushElement.indexOf("A:") != -1)
				this.alarm.add(pushElement.substring(2));
			else if (pushElement.indexOf("V:") != -1)
				this.videoLoss.add(pushElement.substring(2));
		}
		
		Log.i("push", LOG_TITLE+"=============PacketParser OK=============");
		Log.i("push", LOG_TITLE+"OriginalPacket : "+packet);
		Log.i("push", LOG_TITLE+"ProtocolVer : "+this.protocolVer);
		Log.i("push", LOG_TITLE+"macAddr : "+this.macAddr);
		Log.i("push", LOG_TITLE+"eventTime : "+this.time);
		Log.i("push", LOG_TITLE+"=========================================");
		
		if(motion.size() != 0)
			for(i=0;i<motion.size();i++)
				Log.i("push", LOG_TITLE+"Motion : "+motion.get(i));
		if(sensor.size() != 0)
			for(i=0;i<sensor.size();i++)
				Log.i("push", LOG_TITLE+"sensor : "+sensor.get(i));
		if(alarm.size() != 0)
			for(i=0;i<alarm.size();i++)
				Log.i("push", LOG_TITLE+"alarm : "+alarm.get(i));
		if(videoLoss.size() != 0)
			for(i=0;i<videoLoss.size();i++)
				Log.i("push", LOG_TITLE+"videoLoss : "+videoLoss.get(i));
		
		// Set only when parsing reaches the end, so it is false after a -1 or -2 return.
		parseFlag = true;
		return 0;
	}
	 
	 /**
	  * Returns true when the list for the given EVENT_TYPE_ constant holds at least one value; any
	  * other number gives false.
	  */
	 public boolean isEvent(int eventType)
	 {
		 boolean ret = false;
		 
		 switch(eventType)
		 {
		 case EVENT_TYPE_MOTION :
			 if(motion.size() > 0)
				 ret = true;
			 break;
		 case EVENT_TYPE_SENSOR :
			 if(sensor.size() > 0)
				 ret = true;
			 break;
		 case EVENT_TYPE_ALARM :
			 if(alarm.size() > 0)
				 ret = true;
			 break;
		 case EVENT_TYPE_VIDEO_LOSS :
			 if(videoLoss.size() > 0)
				 ret = true;
			 break;
		 default :
			 ret = false;
			 break;
		 }
		 
		 return ret;
	 }
	 
	 /**
	  * These getters return the parser's own lists, so a caller's changes show up in the parser.
	  */
	 public ArrayList<String> getMotion()
	 {
		 return motion;
	 }
	 
	 public ArrayList<String> getSensor()
	 {
		 return sensor;
	 }
	 
	 public ArrayList<String> getAlarm()
	 {
		 return alarm;
	 }
	 
	 public ArrayList<String> getVideoLoss()
	 {
		 return videoLoss;
	 }
	 
	 public long getEventTimeConverter()	// event time as epoch milliseconds via java.sql.Timestamp
	 {
		long tm;
		// An empty time gives 0. Otherwise the first 14 characters are read as yyyyMMddHHmmss and
		// rebuilt as "yyyy-MM-dd HH:mm:ss.000". Timestamp.valueOf reads that text in the default
		// time zone. A shorter string throws from substring.
		if("".equals(time)) {
			tm = 0;
			return tm;
		}
		String year = time.substring(0, 4);	// year
		String mounth = time.substring(4, 6);	// mounth
		String day = time.substring(6, 8);	// day
		String hour = time.substring(8, 10);	// hour
		String min = time.substring(10, 12);	// min
		String sec = time.substring(12, 14);	// sec
		String strDate = year+"-"+mounth+"-"+day+" "+hour+":"+min+":"+sec+".000";
		Timestamp ts = Timestamp.valueOf(strDate);
		tm = ts.getTime();
		
		return tm;
	 } 
	 public String getEventTime()
	 {
		 return time;
	 }
	 
}
