package com.quaririx.telexapp.dto;

/**
 * Common type of the bodies that the backend answers.
 */
public class BaseResponse {
}
