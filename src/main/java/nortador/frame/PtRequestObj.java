/*
 * Empty abstract subclass of YxdRequestObj; all behaviour comes from the base class.
 */
package nortador.frame;

import nortador.frame.base.YxdRequestObj;

public abstract class PtRequestObj extends YxdRequestObj {
}
