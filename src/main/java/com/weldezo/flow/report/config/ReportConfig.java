/*
 * Groups the report customization contract under one type, adding no members.
 */
package com.weldezo.flow.report.config;

public interface ReportConfig extends ReportCustomization
{
}
