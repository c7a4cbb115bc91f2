package com.calmedor.generalpay.aipay;

//定义Http Response类型
public enum HttpResultType {
	//以String的类型返回结果
	STRING,
	//以byte[]类型返回结果
	BYTES
}
