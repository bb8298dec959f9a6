/*
 * Single-method callback that receives an ArcGIS Envelope extent as its result.
 */
package br.evvotec.gisagri.interfaces;

import com.esri.arcgisruntime.geometry.Envelope;

public interface GetExtentFromTiledLayerCallBack {
    void onResult(Envelope extent);
}
