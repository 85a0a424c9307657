/*
 * Names of init parameters, default comma-separated lists, the 403 message and the
 * request-attribute key used by the filter.
 */
package com.cj.fileaccess;

public interface FileAccess_Const {
    String VERSION = "ver. 1.3";
    String CPR = "(c) Vendor mailto:info@vendor.example "; 
    
    String PROTECT = "protect";
    String EXCLUDE = "exclude";

    String DEFAULT_PROTECT = "jsp";
    String DEFAULT_EXCLUDE = "index.jsp";

    
    String PROHIBITED = "Direct access is prohibited";
    String FILEACCESSFILTER = "flccssfltr2004"; 
}
