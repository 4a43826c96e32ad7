package com.quavador.api; parcelable UserInfoStatus;
