/*
 * Exposes two int getters for a report email's subject and recipient.
 */
package com.weldezo.flow.report.config;

public interface ReportEmailResources
{
    int getEmailSubject();
    int getEmailTo();
}
