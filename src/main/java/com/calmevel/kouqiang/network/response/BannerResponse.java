/*
 * Response holding banners; the list is built empty, so a new instance holds an empty list rather
 * than null.
 */
package com.calmevel.kouqiang.network.response;

import com.calmevel.kouqiang.network.response.model.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerResponse extends BaseResponse{

    public List<Banner> banners = new ArrayList<>();
}
