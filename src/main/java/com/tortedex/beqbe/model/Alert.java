/*
 * Public fields and no behaviour; it is marked Serializable, as the Cube in attached_qube is too.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;
import java.util.Date;

/** An alert of the service's list, or the payload of a push message. */
public class Alert implements Serializable {
    public int id;
    public boolean unread;
    public String text;
    public Date date;
    /** The date as the alert list shows it; set locally. */
    public String dateParsed;
    public Cube attached_qube;
}
