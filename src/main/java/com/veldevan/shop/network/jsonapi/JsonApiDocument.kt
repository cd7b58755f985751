package com.veldevan.shop.network.jsonapi

// A JSON:API document with data, links and meta objects
interface JsonApiDocument<Data, Links, Meta>
