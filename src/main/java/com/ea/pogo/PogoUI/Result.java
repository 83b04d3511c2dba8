/*
 * Reply object serialized to JSON with a result, error code and command id.
 */
package com.ea.pogo.PogoUI;

class Result
{
    public String result;
    public int error;
    public int id;
}
