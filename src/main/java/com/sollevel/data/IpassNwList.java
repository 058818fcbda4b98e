package com.sollevel.data;

import java.util.HashMap;

/**
 * Maps keys to IpassNwRecordList objects
 */
public class IpassNwList extends HashMap<String, IpassNwRecordList>
{
}
