/*
 * Measures round-trip time to a host by running the system ping command for a single packet with a
 * one-second deadline. It then parses the time= value from the second line of the command's
 * output. If the command or the parsing fails, it returns the default of 1000.
 */
package com.gallarel.vpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Ping {
    public Float ping(String ip) {
        // This default is returned whenever an exception occurs before the parse at the end
        // succeeds.
        Float time_ping = 1000f;
        try{
            Process p = Runtime.getRuntime().exec("ping -c 1 -w 1 "+ip);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            int c;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while ((c = in.read(buffer, 0, buffer.length)) > 0 )
                output.append(buffer, 0, c);
            in.close();
            String outputstr = output.toString();
            String[] lines = outputstr.split("\n");
            // A second line such as "64 bytes from host: icmp_seq=1 ttl=57 time=23.4 ms" gives
            // parts[1] = "23.4 ms", and the split on a space below then gives 23.4. Output with
            // fewer than two lines, or without time=, throws and is caught below.
            String[] parts = lines[1].split("time=");
            Log.i("Pinger", "Ping: "+parts[1]);
            String[] timeAndUnit = parts[1].split(" ");
            time_ping = Float.parseFloat(timeAndUnit[0]);
            Log.i("Pinger", time_ping.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return time_ping;
    }
}
