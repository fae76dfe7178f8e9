/*
 * Maps a response status to a WebApplicationException subclass in two passes. Statuses that have
 * their own JAX-RS type are matched first; every other status is classified by its status family.
 */
package vc.bjn.helios.jaxrs.util;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.RedirectionException;
import javax.ws.rs.ServerErrorException;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Turns an unsuccessful {@link Response} into the typed {@link WebApplicationException} for its status,
 * as JAX-RS does for {@code get(Class)}.
 */
public final class ExceptionConverter {

    private ExceptionConverter() {
    }

    /**
     * @param response the unsuccessful response.
     * @return the exception that matches its status.
     */
    public static WebApplicationException forResponse(Response response) {
        // An exact status wins; for example, 404 gives NotFoundException. Any other status breaks
        // out to the family switch.
        switch (response.getStatus()) {
            case 400: return new BadRequestException(response);
            case 401: return new NotAuthorizedException(response);
            case 403: return new ForbiddenException(response);
            case 404: return new NotFoundException(response);
            case 405: return new NotAllowedException(response);
            case 406: return new NotAcceptableException(response);
            case 415: return new NotSupportedException(response);
            case 500: return new InternalServerErrorException(response);
            case 503: return new ServiceUnavailableException(response);
            default:
                break;
        }
        // Falls back by family: 409 gives ClientErrorException, 502 gives ServerErrorException and
        // 302 gives RedirectionException. A 1xx or 2xx status, or one in no family, reaches the
        // default.
        switch (response.getStatusInfo().getFamily()) {
            case REDIRECTION: return new RedirectionException(response);
            case CLIENT_ERROR: return new ClientErrorException(response);
            case SERVER_ERROR: return new ServerErrorException(response);
            // The plain exception still holds the response, so the caller can read its status.
            default: return new WebApplicationException(response);
        }
    }
}
