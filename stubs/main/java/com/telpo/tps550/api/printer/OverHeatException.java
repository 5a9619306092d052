// Stand-in for the Telpo SDK's OverHeatException (a device SDK; no registry serves it).
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class OverHeatException extends TelpoException
{
}
