package com.symerix.web.cli.api;

/**
 * HTTP verb of a remote command.
 */
public enum HttpType {
    GET, PUT, POST, DELETE
}
