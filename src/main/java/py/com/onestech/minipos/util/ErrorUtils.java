/*
 * Turns a failed Retrofit response's error body into an ErrorDTO, using the converter from API's
 * shared Retrofit. API.getRetrofitService must run first so that Retrofit exists. A read failure
 * returns an empty ErrorDTO.
 */
package py.com.onestech.minipos.util;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import py.com.onestech.minipos.model.ErrorDTO;

import retrofit2.Converter;
import retrofit2.Response;

public class ErrorUtils {

    public static ErrorDTO parseError(Response<?> response) {
        Converter<ResponseBody, ErrorDTO> converter =
                API.get().getRetrofit()
                        .responseBodyConverter(ErrorDTO.class,
                                new Annotation[0]);

        ErrorDTO error;

        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            return new ErrorDTO();
        }

        return error;
    }
}
