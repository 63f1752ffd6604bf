/*
 * Maps an HTTP status code to its reason phrase with one stateless switch, so code holding only a
 * numeric status can show or log readable text.
 */
package com.altero.pugpigbolt.util;

public class HttpUtils
{
    /** The standard reason phrase of an HTTP status code, "" for an unknown code. */
    public static String httpStatusFromCode(int code)
    {
        // Only common success, redirect, client-error and server-error codes are listed;
        // informational 1xx codes and others such as 418 or 511 fall through to default.
        switch (code) {
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 303: return "See Other";
            case 304: return "Not Modified";
            case 307: return "Temporary Redirect";
            case 308: return "Permanent Redirect";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 402: return "Payment Required";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 406: return "Not Acceptable";
            case 408: return "Request Timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 412: return "Precondition Failed";
            case 413: return "Payload Too Large";
            case 415: return "Unsupported Media Type";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Gateway Timeout";
            // Returning an empty string rather than null lets callers append or display the result
            // without a null check, though an unlisted code then cannot be told apart from one
            // with no phrase.
            default: return "";
        }
    }
}
