/*
 * Reply type for "user.report" that adds nothing to XResponse's parsed fields.
 */
package com.evteza.gp.data.entity;

import com.evteza.gp.data.XResponse;

import java.io.Serializable;

public class ReportInfo extends XResponse implements Serializable {
}
