/*
 * Reports an album for abuse through the gateway's album/abuse call, returning the parsed result,
 * or the generic unknown-error result when building or sending the request throws.
 */
package com.galnovio.wonderfie.book.api;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;

public class AlbumReport {

    public static LoadResult reportAbuse(String albumNbr, String reason){
        try{
            GatewayUrl gup = new GatewayUrl("album", "abuse");
            gup.addParam("AlbumNbr", albumNbr);
            gup.addParam("Reason", reason);

            return ResponseParser.fromResult(gup);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ResponseParser.unknownError();
    }
}
