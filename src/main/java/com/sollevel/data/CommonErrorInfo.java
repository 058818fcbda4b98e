/*
 * Plain holder that pairs an error limit, 0 by default, with error codes.
 */
package com.sollevel.data;

import java.util.ArrayList;
import java.util.List;

public class CommonErrorInfo {
	public int errorLimit = 0;
	public List<Integer> errorCodes = new ArrayList<Integer>();
}
