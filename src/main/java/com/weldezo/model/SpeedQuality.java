/*
 * Use-case levels a measured connection is rated for, ordered from email up to video.
 */
package com.weldezo.model;

public enum SpeedQuality {
  EMAIL,
  WEB,
  VOICE,
  VIDEO
}
