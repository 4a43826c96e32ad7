package com.quavador.api; parcelable InitFun;
