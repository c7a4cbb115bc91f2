/*
 * Names the ways reporting can interact with the user.
 */
package com.zaldenex;

public enum ReportingInteractionMode {
    SILENT,
    NOTIFICATION,
    TOAST,
    DIALOG
}
