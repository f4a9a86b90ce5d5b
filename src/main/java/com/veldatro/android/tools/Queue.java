/*
 * Bounded list where adding at one end drops an item from the other once size is reached, cleaning
 * up dropped Page items through the PageController. An item equal to one already present replaces
 * it in place instead of moving.
 */
package com.veldatro.android.tools;

import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.models.Page;

import java.util.ArrayList;

public class Queue<T> extends ArrayList<T> {
	private int size;
	private PageController fragmentHandler;

	public Queue(int size, PageController fragmentHandler) {
		this.size = size;
		this.fragmentHandler = fragmentHandler;
	}

	public void put(T object, boolean left) {
		// Each equal entry is cleaned up if it is a Page and replaced by the new object at the
		// same index.
		if(this.contains(object)) {
			for(int i = 0; i < this.size(); i++) {
				if (this.get(i).equals(object)) {
					if(object instanceof Page) {
						((Page)this.get(i)).cleanUp(fragmentHandler);
					}
					this.remove(i);
					this.add(i, object);
				}
			}
			
			return;
		}
		
		// A left insert adds first and then trims, while a right insert trims first and then adds.
		// With size 3 holding A,B,C, put(D, true) gives D,A,B and put(D, false) gives B,C,D.
		if(left) {
			super.add(0, object);
			if (this.size() > size && this.get(this.size() - 1) != null) {
				if(object instanceof Page) {
					((Page)this.get(this.size() - 1)).cleanUp(fragmentHandler);
				}
				this.remove(this.size() - 1);
			}
		} else {
			if (this.size() >= size && this.get(0) != null) {
				if(object instanceof Page) {
					((Page)this.get(0)).cleanUp(fragmentHandler);
				}
				this.remove(0);
			}
			
			super.add(object);
		}
	}
}
