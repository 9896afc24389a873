/*
 * Empty package-private abstract base type, extended here by YoutubeStream.
 */
package com.jalriza.mp3.video.play.free.models;

abstract class Model {
}
