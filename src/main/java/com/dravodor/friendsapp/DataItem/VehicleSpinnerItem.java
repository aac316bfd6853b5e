package com.dravodor.friendsapp.DataItem;

/**
 * A vehicle of the vehicle picker. The vehicle list only declares a list of these.
 */
public class VehicleSpinnerItem {
}
