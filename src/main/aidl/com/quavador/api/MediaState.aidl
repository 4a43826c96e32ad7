package com.quavador.api; parcelable MediaState;
