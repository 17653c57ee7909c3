/*
 * Return type of Provider's getMovie and getMovies; it holds no properties.
 */
package com.rallenix.shadowhub.models

class Movie
