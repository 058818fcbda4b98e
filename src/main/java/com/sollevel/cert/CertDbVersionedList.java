package com.sollevel.cert;

import java.util.ArrayList;

/*
 * List of certificate database entries
 */
public class CertDbVersionedList extends ArrayList<CertDbEntry> {}
