/*
 * Registers three steps with doBefore, in this order. The first is a shared utf8.xslt transform
 * with CRLF repair switched on. The second prepends a UTF-8 XML declaration. The third is a
 * pid.xslt transform, added only when the dataset has one.
 */
package nl.fenmelor.duct.actions;

import java.io.File;

import nl.fenmelor.duct.DuctEnvironment;
import nl.fenmelor.duct.exceptions.DuctActionException;

/**
 * Actions to perform to get UTF-8 XML files with a PID.
 *
 */
public class ActionUtf8Pid extends Action {

    private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

    public ActionUtf8Pid(DuctEnvironment env, String dbActionString) throws DuctActionException {
        super(env, dbActionString);

        if (param.length != 1)
            throw new DuctActionException(getActionPrefix()
                    + " action needs 1 parameter: the dataset identifier");

        String dataset = param[0];

        ActionXslt actionUtf8 = new ActionXslt(env, config.getActionFile(getActionPrefix(), "utf8.xslt"));
        actionUtf8.setAutoRepairIncorrectCRLF(true);
        doBefore(actionUtf8);

        // The postfix is empty, so only the declaration is added in front of the text.
        doBefore(new ActionPrepost(env, XML_DECLARATION, ""));

        File xsltPid = config.getDatasetFile(getActionPrefix(), dataset, "pid.xslt", false);
        // Datasets without a pid.xslt file simply get no pid step.
        if (xsltPid.exists())
            doBefore(new ActionXslt(env, xsltPid));
    }

}
