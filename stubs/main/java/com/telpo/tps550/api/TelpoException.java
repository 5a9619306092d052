// Stand-in for the Telpo SDK's TelpoException (a device SDK; no registry serves it).
package com.telpo.tps550.api;

public class TelpoException extends Exception
{
}
