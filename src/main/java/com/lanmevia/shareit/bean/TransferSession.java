/*
 * Groups a time value with the task records belonging to it.
 */
package com.lanmevia.shareit.bean;

import java.util.ArrayList;

public class TransferSession {
    public long time;
    public ArrayList<TaskRecord> items;
}
