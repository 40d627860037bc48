/*
 * Records a fence together with the time it was hit.
 */
package com.pridatra.common.models;

public class FenceHit extends BaseModel {
	private static final long serialVersionUID = -8620199112800109977L;
    public Fence fence;
	public long hitTime;
}
