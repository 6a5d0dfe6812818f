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

    public Country() {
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
