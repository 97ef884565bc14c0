/*
 * Loads one shared icon from this class's resources the first time the class is used and keeps it
 * in a public static field.
 */
package com.selmevia.dist.proc.designer;

import com.selmevia.dist.proc.designer.utils.DesignerLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.eclipse.swt.graphics.Image;

public class SelmeviaXformImages {
	public static Image processImage;
	private static final String ICONS_DIR = "icons"; //$NON-NLS-1$
	
	static {
		String imageFile = ICONS_DIR + "/" + "applications-system.png";
		// The path has no leading slash, so it is looked up relative to this class's package.
		InputStream s = SelmeviaXformImages.class.getResourceAsStream(imageFile);
		processImage = new Image(null, s);
		try {
			s.close();
		} catch (IOException e) {
			DesignerLog.logError(MessageFormat.format(Messages.SelmeviaXformImages_UnableToCreateImage, 
					imageFile), e);
		}
	}
}
