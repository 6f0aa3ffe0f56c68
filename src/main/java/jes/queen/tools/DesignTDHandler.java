package jes.queen.tools;

import jes.pub.runtime.JesConfig;
import jes.tools.TDHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class DesignTDHandler implements TDHandler {

    public String getTDContent(Sheet sheet, int r, int c, String content) {
	if (null == content) {
	    return "&nbsp;";
	}

	// In the dev environment, &nbsp; entities, full-width spaces and ASCII spaces all show as □,
	// so blank padding is visible.
	if (JesConfig.isDevEnv()) {
	    return content.replaceAll("&nbsp;", "□").replace('　', '□').replace(' ', '□');
	}
	return content;
    }

    public String getTDAttribute(Sheet sheet, int rowIndex, int columnIndex) {
	return null;
    }

}
