/*
 * Return type of Provider's getPeople; it holds no properties.
 */
package com.rallenix.shadowhub.models

class People
