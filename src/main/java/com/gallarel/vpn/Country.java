package com.gallarel.vpn;

import java.util.ArrayList;
import java.util.List;

/**
 * Server entry. A Country built without arguments has empty strings, port 443 and load 100, so it
 * shows in the highest load colour band.
 */
public class Country {
    public String id = "";
    public String flag = "";
    public String country = "";
    public String host = "";
    public String password = "";
    public List<Integer> ports = new ArrayList<Integer>();
    public String method = "";
    public String city = "";
    public String type = "";
    public String user = "";
    public int port = 443;
    public String country_code = "";
    public int load = 100;
    public String name = "";
    public String level = "";

    public Country() {
    }

    /**
     * The older entry of CountryFragment: a display name and a signal level instead of a country
     * code and a load. The name is also the country, so the main screen's label shows it.
     */
    public Country(String id, String flag, String name, String level, String host, String user, String password, List<Integer> ports) {
        this.id = id;
        this.flag = flag;
        this.name = name;
        this.country = name;
        this.level = level;
        this.host = host;
        this.user = user;
        this.password = password;
        this.ports = ports;
    }

    /**
     * The ports list is stored by reference, and port is kept separately from ports.
     */
    public Country(String id, String flag, String country, String host, String password, int port, List<Integer> ports, String method, String city, String type, String user, String country_code, int load) {
        this.id = id;
        this.flag = flag;
        this.country = country;
        this.host = host;
        this.password = password;
        this.port = port;
        this.method = method;
        this.city = city;
        this.ports = ports;
        this.type = type;
        this.user = user;
        this.country_code = country_code;
        this.load = load;
    }
}
