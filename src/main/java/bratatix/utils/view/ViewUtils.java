/*
 * Provides JavaFX helpers that clip a region to a rounded rectangle, build a file chooser for
 * images, and set a progress bar's value from any thread.
 */
package bratatix.utils.view;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

public class ViewUtils
{

	/**
	 * The clip starts at zero size and gets the region's width and height only when the layout
	 * bounds change, so its arc size stays fixed.
	 */
	public static void clipChildren(Region region, double arc)
	{
		Rectangle outputClip = new Rectangle();
		outputClip.setArcWidth(arc);
		outputClip.setArcHeight(arc);
		region.setClip(outputClip);

		region.layoutBoundsProperty().addListener(new ChangeListener<Bounds>()
		{
			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue)
			{
				outputClip.setWidth(newValue.getWidth());
				outputClip.setHeight(newValue.getHeight());
			}
		});
	}

	/**
	 * returns a file chooser preconfigured for images
	 * @return
	 */
	public static FileChooser getImageFileChooser()
	{
		FileChooser fileChooser = new FileChooser();
		// Set extension filters
		FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG  (*.jpg)", "*.jpg", "*.JPG");

		FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png", "*.PNG");

		FileChooser.ExtensionFilter extFilterBMP = new FileChooser.ExtensionFilter("BMP (*.bmp)", "*.bmp", "*.BMP");
		// Each filter lists both lower-case and upper-case extensions so files match either
		// spelling.
		fileChooser.getExtensionFilters().addAll(extFilterJPG, extFilterPNG, extFilterBMP);

		return fileChooser;
	}
	
	public static final void updateProgressBar(ProgressBar progressBar, int progress, int total)
	{
		// Runs the update later on the JavaFX application thread, so callers on worker threads may
		// use this.
		Platform.runLater(new Runnable()
		{
			public void run()
			{
				// With a total of 0, prgs stays 0 and the bar shows empty; 3 of 12 gives 0.25.
				double prgs = total;
				if(total != 0)
				{
				 prgs = (double) progress / total;
				}
				progressBar.setProgress(prgs);
			}
		});
		
	}

}
