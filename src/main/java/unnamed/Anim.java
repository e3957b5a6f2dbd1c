package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** This class is used by AnimFile as a representation of a logical group of
 ** Rects, defining the frames of a given animation, with a corresponding Image
 ** array holding the image source. */

public final class Anim {
	
	/** Adds an image file source if not done yet. Called by AnimFile constr.
	 ** Returns the important index value */
	public final int addName(String s) {
		int index;
		
		// The returned index is both the position in names and the slot in images that frameMap
		// entries point to.
		if ((index = indexOfName(s)) == -1) {
			// new name
			index = names.size();
			names.addElement(s);
		}
		
		return index;
	}
	
	/** Finds an image-name's index */
	public final int indexOfName(String s) {
		for (int i = 0; i < names.size(); i++) {
			String name = (String)names.elementAt(i);
			if (name.equals(s))
				return i;
		}
		
		return -1;
	}
	
	/** Get the image source for the given frame index, based on which one is
	 ** defined as an array of frames, or a mapping. */
	private Image frameImage(int i) {
		// With no frameMap, perFrameImages chooses between one image per frame and a single shared
		// image.
		if (frameMap == null)
			return perFrameImages ? images[i] : images[0];
		else
			return images[frameMap[i]];
	}
	
	/** Unloads images from this set to save memory */
	public final void clearImages() {
		for (int i = 0; i < images.length; i++)
			images[i] = null;
	}
	
	/** Reloads images to this set */
	public final void reloadImages() {
		for (int i = 0; i < images.length; i++) {
			String name = (String)names.elementAt(i);
			// images was sized from names, so the two run in parallel. loadImage reuses a copy
			// already held by any AnimFile.
			if (images[i] == null)
				images[i] = AnimFile.loadImage("/" + name);
		}
	}
	
	/** Draw an individual frame at a coordinate on a given Graphics context */
	public final void draw(Graphics g, int i, int x, int y) {
		if (frameImage(i) == null)
			return;
			
		Viewport v = InputFlags.cameraOffset;
		
		// Frames entirely outside the camera view are skipped. Example: width 16 at x=-20 with
		// camera x 0 gives -4, which is not > 0, so nothing is drawn.
		if (x + frames[i].width > v.x && x - v.x < InputFlags.screenWidth
		 && y + frames[i].height > v.y && y - v.y < InputFlags.screenHeight) {
			
			/** Set clipping rectangle for frame's size */
			g.setClip(x, y, frames[i].width, frames[i].height);
			// This tells Label and Meter that the clip was narrowed. Example: a frame at (32,0) on
			// its sheet drawn at (100,50) places the sheet at (68,50), and the clip 100..116 shows
			// only that frame.
			clipDirty = true;
			
			/** Draw graphic at the very top left of the clipping rectangle by
			 ** taking into account where the origin of the frame lies on the image */
			g.drawImage(frameImage(i), x - frames[i].x, y - frames[i].y,
			 Graphics.LEFT | Graphics.TOP);
		 }
	}
	
	/** Draw an individual frame at a coordinate on a given Graphics context,
	 ** limited to the given clip rectangle */
	public final void drawClipped(Graphics g, int i, int x, int y, int[] clip) {
		if (frameImage(i) == null)
			return;
			
		/** Assemble clip */
		clipBuffer[0] = (x > clip[0]) ? x : clip[0];
		// clipBuffer is the intersection of the frame rectangle and clip {x, y, width, height}.
		// Example: frame x=10 width 20 against clip x=0 width 15 gives x 10, width 5.
		clipBuffer[1] = (y > clip[1]) ? y : clip[1];
		clipBuffer[2] = ((x + frames[i].width < clip[0] + clip[2]) ?
		 x + frames[i].width : clip[0] + clip[2]) - clipBuffer[0];
		clipBuffer[3] = ((y + frames[i].height < clip[1] + clip[3]) ?
		 y + frames[i].height : clip[1] + clip[3]) - clipBuffer[1];
		
		// An empty intersection means the frame is fully clipped, so nothing is drawn.
		if (clipBuffer[2] <= 0 || clipBuffer[3] <= 0)
			return;
			
		/** A frame with its own image that lies entirely within the clip
		 ** needs no clip rectangle */
		if (this.perFrameImages) {
			if (x >= clipBuffer[0] && y >= clipBuffer[1]
			 && x + frames[i].width <= clipBuffer[0] + clipBuffer[2]
			 && y + frames[i].height <= clipBuffer[1] + clipBuffer[3]) {
			
				// A clip of twice the screen size stands for no clip. It is skipped when the clip
				// is already wide.
				if (clipDirty) {
					g.setClip(0, 0, InputFlags.screenWidth * 2, InputFlags.screenHeight * 2);
					clipDirty = false;
				}
			}
			else {
				g.setClip(clipBuffer[0], clipBuffer[1], clipBuffer[2], clipBuffer[3]);
				clipDirty = true;
			}
		}
		else {
			g.setClip(clipBuffer[0], clipBuffer[1], clipBuffer[2], clipBuffer[3]);
			clipDirty = true;
		}
		
		/** Draw graphic at the very top left of the clipping rectangle by
		 ** taking into account where the origin of the frame lies on the image */
		g.drawImage(frameImage(i), x - frames[i].x, y - frames[i].y,
		 Graphics.LEFT | Graphics.TOP);
	}
	
	/** Individual addressable animation frames and their corresponding images */
	public Rect[] frames;
	
	/** Number of allocated frames in set */
	public int frameCount;
	
	/** Maintains list of unique image file names */
	public Vector names = new Vector();
	
	/** Individual source images */
	public Image[] images;
	
	/** Frame map (by index from data string). Each element is the index for
	 ** identifying the image that corresponds to that frame. */
	public byte[] frameMap;
	
	/** States whether each successive frame has its own distinct image file,
	 ** so the clip rect need not be used when a frame lies within the clip. */
	public boolean perFrameImages;
	
	/** Temporary storage -- used by addFrame when loading an Anim */
	public int frameIndex;
	
	/** Temporary storage used by draw operations */
	private static int[] clipBuffer = new int[4];
	
	/** Set while the clip rectangle has been narrowed by a draw operation */
	public static boolean clipDirty = false;
	
}
