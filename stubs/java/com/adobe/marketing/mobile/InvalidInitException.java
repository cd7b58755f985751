// Stand-in for the Adobe Experience Platform Mobile SDK's InvalidInitException (analytics).
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
}
