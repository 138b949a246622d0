/*
 * Starts the Spring application with async method execution enabled and registers two shared
 * beans. The first is a RestTemplate built from Boot's builder. The second is a MyBatis-Plus
 * interceptor whose pagination step fills in the total for Page queries.
 */
package com.yh.dl;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableAsync
public class DlApplication {

    public static void main(String[] args) {
        SpringApplication.run(DlApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        // Building through the injected builder keeps the message converters and customizers Boot
        // has configured, instead of a bare RestTemplate.
        return builder.build();
    }

    // list 分页查询需要分页插件才能得到 total
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The MySQL dialect decides how the limit clause and the separate count query are written
        // for each Page.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MYSQL));
        return interceptor;
    }
}
