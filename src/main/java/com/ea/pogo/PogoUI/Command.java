/*
 * Plain holder that the JSON mapper fills from each incoming command message.
 */
package com.ea.pogo.PogoUI;

public class Command
{
    public String method;
    public String[] params;
    public int id;
}
