/*
 * Sends a public or private setting for a list of albums to the server. When the call does not
 * fail, the same setting is mirrored in BookRepository and on the MyBook objects passed in.
 */
package com.galnovio.wonderfie.book.upload;

import android.text.TextUtils;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.MyBook;

import java.util.List;

public class BookPublisher {

    public static LoadResult setPublicStatus(List<MyBook> publicList, boolean isPublic) {
        try {
            String nbrList = "";
            if (publicList != null) {
                int size = publicList.size();
                for (int i = 0; i < size; i++) {
                    String nbr = publicList.get(i).getAlbumNbr();
                    if (!TextUtils.isEmpty(nbr)) {
                        // Commas go only between non-empty numbers, so A, an empty number and B
                        // give "A,B".
                        if (!TextUtils.isEmpty(nbrList)) {
                            nbrList += ",";
                        }
                        nbrList += nbr;
                    }
                }
            }

            // With no usable number no request is made, and whether the local update runs rests on
            // the state of this fresh LoadResult.
            LoadResult result = new LoadResult();
            if (!TextUtils.isEmpty(nbrList)) {
                // Execute online operation
                GatewayUrl url = new GatewayUrl("album", "setPublicByNbrs");
                url.addParam("nbrs", nbrList);
                // The flag is sent as 1 for public and 0 for private.
                url.addParam("public_yn", String.valueOf(isPublic ? 1 : 0));
                result = ResponseParser.fromResult(url);
            }
            // Applies the flag to the local repository and sets each listed book's flag to match
            // it.
            if (!result.isFailed() && publicList != null) {
                new BookRepository().setBooksPublicAllowed(publicList, isPublic);
                int size = publicList.size();
                for (int i = 0; i < size; i++) {
                    publicList.get(i).setPublicAllowed(isPublic);
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }
}
