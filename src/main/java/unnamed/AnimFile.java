package unnamed;

import com.slg.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** This class manages the storage and loading of .anim files, which define an
 ** animation set (multiple distinctly-named Anim structures). .anim files consist
 ** of any number of newline-terminated lines in the following format:
 **
 ** [Image]/[Set]_[...]:[x],[y],[width],[height]         (marks the location of an individual frame)
 **
 ** The part before the slash names the source image, the part between the
 ** slash and the first underscore after it names the set.
 **/

public final class AnimFile {
	
	/** Constructor: load data from .anim file */
	public AnimFile(String path, boolean immediate) {
		InputStream stream;
		InputStreamReader reader;
		char[] buf = null;
		int chars = 0;
		int numLines = 0;
		int i;
		
		// If the resource is missing, lines stays null and numLines 0, so the object gets no sets
		// but is still added to caches.
		if ((stream = this.getClass().getResourceAsStream(path)) != null) {
			reader = new InputStreamReader(stream);
			try {
				Application.beforeLoading();
				// Reads until the end of the stream, doubling the buffer whenever it fills. An
				// IOException keeps the chars read before it.
				buf = new char[16384];
				while ((i = reader.read(buf, chars, buf.length - chars)) > 0)
					if ((chars += i) == buf.length) {
						char[] grown = new char[chars * 2];
						System.arraycopy(buf, 0, grown, 0, chars);
						buf = grown;
					}
			}
			catch(IOException e) { }
			try { reader.close(); } catch(IOException e) { }
			
			/** Find out how many lines to allocate */
			int lineStart = 0;
			int curLine = 0;
			
			// Only '\n' ends a line, so text after the last newline is never stored, and a '\r'
			// before it would end up in the height field.
			for (i = 0; i < chars; i++)
				if (buf[i] == '\n') numLines++;
				
			lines = new String[numLines];
			
			/** Store the lines to be processed later */
			for (i = 0; i < chars; i++) {
				if (buf[i] == '\n') {
					lines[curLine++] = new String(buf, lineStart, i - lineStart);
					lineStart = i + 1; // skip newline
				}
			}
		}
		
		/** Do a preliminary pass through all lines to allocate Anim structures */
		Vector allocated = new Vector();
		Anim anim;
		String name;
		
		for (i = 0; i < numLines; i++) {
			name = extractSetName(lines[i]);
			
			// A set takes its place in allocated on its first line, so the allocation pass visits
			// sets in file order rather than in Hashtable order.
			if ((anim = (Anim)this.sets.get(name)) == null) {
				anim = new Anim();
				anim.frameCount = 0;
				anim.frameIndex = 0;
				this.sets.put(name, anim);
				
				/** Add to allocated list (we'll want these ordered) */
				allocated.addElement(new String(name));
			}
			
			/** Check image names */
			anim.addName(extractImageName(lines[i]));
			// frameCount counts lines here. addFrame later walks frameIndex from 0 up to it, so
			// each set's arrays are filled exactly.
			anim.frameCount++;
		}
		
		/** Now set up the arrays with their proper sizes
		 ** Two passes are needed because image names may vary
		 ** between sets */
		for (i = 0; i < allocated.size(); i++) {
			name = (String)allocated.elementAt(i);
			anim = (Anim)this.sets.get(name);
			anim.frames = new Rect[anim.frameCount];
			
			// Only sets drawing from more than one image get a frameMap; otherwise every frame
			// uses images[0]. Indices are stored as bytes, so a set is limited to 128 distinct
			// images.
			if (anim.names.size() > 1)
				anim.frameMap = new byte[anim.frameCount];
				
			anim.images = new Image[anim.names.size()];
		}
		
		/** Now that arrays are allocated, process all lines */
		for (i = 0; i < numLines; i++) {
			// This must run after the allocation pass, because addFrame writes into frames and
			// frameMap by frameIndex, filling each set in file order.
			addFrame(lines[i], immediate);
			lines[i] = null;
		}
			
		lines = null;
		
		/** Drop the reference to the last loaded image */
		lastImage = null;
		
		Application.resetFrameTime();
		
		/** Add to list of caches */
		caches.addElement(this);
	}
	
	/** Find and load an image file, checking the images of all loaded
	 ** files first */
	public static Image loadImage(String path) {
		Image ret = null;
		
		/** Check in loaded graphics files first */
		if ((ret = findCachedImage(path)) != null)
			return ret; // return cached image
			
		Application.resetFrameTime();
		
		try {
			System.out.println("Loading PNG " + path);
			// On IOException the failure is printed and null is returned, so callers must handle a
			// null image.
			ret = Image.createImage(path);
		}
		catch (IOException e) {
			System.out.println("** Failed loading PNG " + path + " **");
		}
		
		return ret;
	}
	
	/** Return an Anim structure from the set collection */
	public final Anim getAnim(String name) {
		return (Anim)this.sets.get(name);
	}
	
	/** Extract the set name from an anim file line */
	private static String extractSetName(String line) {
		int slashPos = line.indexOf('/');
		// Example: "hero/walk_01:0,0,16,16" gives set "walk" and image "hero". A line without '/'
		// or without a '_' after it makes substring throw.
		int underscorePos = line.indexOf('_', slashPos);
		return new String(line.substring(slashPos + 1, underscorePos));
	}
	
	/** Extract the image source name from an anim file line */
	private static String extractImageName(String line) {
		int slashPos = line.indexOf('/', 0);
		return new String(line.substring(0, slashPos));
	}
	
	/** Set up an individual cell */
	private void addFrame(String s, boolean immediate) {
		int colonPos, comma1, comma2, comma3;
		int x, y, width, height;
		
		/** Name or identifier */
		String name = extractSetName(s);
		
		/** Image source name */
		String imageName = extractImageName(s);
		
		int len = s.length();
		// For the example line the fields parse to x=0, y=0, width=16, height=16. Height runs to
		// the end of the line, so trailing characters make parseInt throw.
		colonPos = s.indexOf(':'); // image source comes before this list
		comma1 = s.indexOf(',', colonPos + 1);
		comma2 = s.indexOf(',', comma1 + 1);
		comma3 = s.indexOf(',', comma2 + 1);
		
		/** Get values */
		x = Integer.parseInt(s.substring(colonPos + 1, comma1));
		y = Integer.parseInt(s.substring(comma1 + 1, comma2));
		width = Integer.parseInt(s.substring(comma2 + 1, comma3));
		height = Integer.parseInt(s.substring(comma3 + 1, len));
		
		/** Store frame information */
		Anim anim = (Anim)this.sets.get(name);
		
		// The frameMap entry must be written before the frame's image is loaded below.
		if (anim.frameMap != null)
			anim.frameMap[anim.frameIndex] = (byte)anim.indexOfName(imageName);
		
		anim.frames[anim.frameIndex] = new Rect(x, y, width, height);
		
		/** Load image immediately? */
		if (immediate)
			loadFrameImage(anim, anim.frameIndex);
		
		anim.frameIndex++;
	}
	
	private static Image lastImage = null;
	private static String lastPath;
	
	/** Loads an image file, reusing the last loaded one if the name matches */
	private static Image loadCachedImage(String path) {
		// Only the last path is remembered, so consecutive frames from one image load it once.
		// Paths are kept without the leading '/' that loadImage receives.
		if (lastImage == null || lastPath.compareTo(path) != 0) {
			lastImage = null;
			lastImage = loadImage("/" + path);
			lastPath = path;
		}
		return lastImage;
	}
	
	/** If the set's image hasn't loaded yet, load it */
	private static void loadFrameImage(Anim anim, int i) {
		/** Get name array index for frame */
		byte index = (anim.frameMap != null) ? anim.frameMap[i] : 0;
		
		/** Already loaded? */
		if (anim.images[index] == null) {
			// Without a frameMap the set has one image, at index 0. An image already present is
			// kept.
			String name = (String)anim.names.elementAt(index);
			anim.images[index] = loadCachedImage(name);
		}
	}
	
	/** Unloads images (but keeps info data). Call this when you don't need these
	 ** images in memory anymore, and reload before you will need them again */
	public final void unloadAll() {
		Enumeration e = this.sets.elements();
		Anim anim;
		
		while (e.hasMoreElements()) {
			anim = (Anim)e.nextElement();
			anim.clearImages();
		}
	}
	
	/** Reloads images. Call this when you need these images again */
	public final void reloadAll() {
		Enumeration e = this.sets.elements();
		Anim anim;
		
		while (e.hasMoreElements()) {
			anim = (Anim)e.nextElement();
			anim.reloadImages();
		}
	}
	
		
	/** Find if a given image has already loaded and return it if so. This is
	 ** called by loadImage to keep image loading at a minimum. It searches
	 ** through all files that have been loaded and returns the image if it
	 ** finds a matching source image for the one you were looking for */
	private static Image findCachedImage(String path) {
		Image ret;
		AnimFile af;
		int i;
		
		// Files are searched in construction order, and the first non-null match wins.
		for (i = 0; i < caches.size(); i++) {
			af = (AnimFile)caches.elementAt(i);
			if ((ret = af.findInCache(path)) != null)
				return ret;
		}
		
		return null;
	}
	
	/** Looks for an existing image on this file */
	private Image findInCache(String path) {
		Enumeration e = this.sets.elements();
		Anim anim;
		int i;
		String name;
		
		while (e.hasMoreElements()) {
			anim = (Anim)e.nextElement();
			
			for (i = 0; i < anim.names.size(); i++) {
				name = (String)anim.names.elementAt(i);
				
				// Names are kept without the leading '/' of the path, so "/hero" matches name
				// "hero" and "/superhero" does not. An unloaded image here yields null, and the
				// caller moves on to other files or loads from file.
				if (path.equals("/" + name)) {
					System.out.println("found image " + path + " in cache. matched:" + name);
					return anim.images[i];
				}
			}
		}
		
		return null;
	}
	
	/** Storage container, indexed by name */
	private Hashtable sets = new Hashtable();
	
	/** Temporary storage during constructor */
	private String[] lines = null;
	
	/** Global container */
	private static Vector caches = new Vector();
	
}
