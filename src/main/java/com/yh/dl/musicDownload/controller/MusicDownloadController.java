/*
 * Exposes the /musicDownload HTTP endpoints that users call to submit album links, list and delete
 * their records, spend points to start a transfer, and fetch finished files or their storage URLs.
 * Most endpoints delegate to MusicDownloadService and wrap the outcome in a ResponseResult, with
 * state 200 on success and 201 on a handled rejection. The usual order is extract, which adds a
 * record, then startTransfer, which charges points and passes the record to the service. After
 * that comes list or download, once the record reaches the completed state. DL instead runs the
 * external downloader directly and waits on its output.
 */
package com.yh.dl.musicDownload.controller;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.yh.dl.ResponseResult;
import com.yh.dl.musicDownload.model.MusicDownload;
import com.yh.dl.musicDownload.model.MusicDownloadDTO;
import com.yh.dl.musicDownload.model.SearchDTO;
import com.yh.dl.musicDownload.service.MusicDownloadService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/musicDownload")
@CrossOrigin(origins = "*")
public class MusicDownloadController {

    @Autowired
    private MusicDownloadService dlService;

    @GetMapping("/dl")
//    https://play.qobuz.com/album/0724596849640
    public ResponseResult DL(String qobuzURL) throws IOException {
        // Takes the last path segment as the album id, so a link ending in /album/0724596849640
        // yields 0724596849640. String.split drops trailing empty strings, so a trailing slash
        // still yields the id.
        String[] ss = qobuzURL.split("/");
        String qID = ss[ss.length - 1];
        // Rebuilds a canonical album link from the id alone, discarding whatever host or path the
        // caller sent.
        String albumUrl = "https://play.qobuz.com/album/" + qID;
        // 参数逐个传入，避免链接中的空格被拆成额外的命令参数
        ProcessBuilder processBuilder = new ProcessBuilder("qobuz-dl", "dl", "--no-db", albumUrl);
        // Merging stderr into stdout lets the single read loop below drain both streams, so the
        // child cannot stall on an unread pipe.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Blocks the request until the downloader closes its output. Lines are only echoed to the
        // console, and the response is the same whatever the process's exit code.
        while ((line = reader.readLine()) != null) {

            System.out.println(line);
        }
        return new ResponseResult<>();
    }

    @GetMapping("/list")
    public ResponseResult list(@RequestParam String userName, @RequestParam(defaultValue = "10") int pageSize, @RequestParam(defaultValue = "1") int pageNum) {
        ResponseResult responseResult = new ResponseResult();
        // The user name is resolved to the numeric id that records are filtered by. With the
        // defaults, pageSize 10 and pageNum 1 are passed to the service.
        Integer id = dlService.getUidByUserName(userName);
        IPage<MusicDownload> page = dlService.list(id,pageSize, pageNum);
        List<MusicDownloadDTO> list = new ArrayList<>();
        for (MusicDownload m:page.getRecords()
             ) {
            MusicDownloadDTO dto = new MusicDownloadDTO();
            // Copies matching properties from the entity. number and schedule are then overwritten
            // with their toString values, so a null in either on the entity throws here.
            BeanUtils.copyProperties(m,dto);
            dto.setNumber(m.getNumber().toString());
            dto.setSchedule(m.getSchedule().toString());
            // Download links are built only for records in the completed state. This literal
            // comparison throws if the copied state is null.
            if(dto.getState().equals("转存完成")){
                // The URL builder is chosen by serviceId: 1 and 2 share one builder, while 4, 5
                // and 6 each have their own. Any other id leaves downloadUrl unset.
                if(m.getServiceId() == 2||m.getServiceId() == 1){
                    dto.setDownloadUrl(dlService.getOssUrl(dto.getFileName()).toString());
                }else if(m.getServiceId() == 4) {
                    dto.setDownloadUrl(dlService.getM3Url4(dto.getFileName()).toString());
                }else if(m.getServiceId() == 5){
                    dto.setDownloadUrl(dlService.getM3Url5(dto.getFileName()).toString());
                }else if(m.getServiceId() == 6){
                    dto.setDownloadUrl(dlService.getM3Url6(dto.getFileName()).toString());
                }

            }
            list.add(dto);
        }

        responseResult.setData(list);
        // count carries the total across all pages, not the size of this page, so clients can work
        // out the page count.
        responseResult.setCount(page.getTotal());
        responseResult.setMessage("查询成功");
        responseResult.setState(200);

        return responseResult;
    }

    @PostMapping("/delete")
    public ResponseResult delete(String id){
        ResponseResult responseResult = new ResponseResult();

        // A missing or non-numeric id makes parseLong throw before the service is called.
        dlService.delete(Long.parseLong(id));
        responseResult.setMessage("删除成功");
        responseResult.setState(200);
        return responseResult;
    }

    @PostMapping("/startTransfer")
    public ResponseResult startTransfer(String id, String userName, @RequestParam(defaultValue = "27") Integer soundQuality) {
        ResponseResult responseResult = new ResponseResult();
        // Compares the remaining points i with the record's cost n, and a null balance counts as
        // insufficient. For example, a balance of 30 and a cost of 27 passes, and 27 is then
        // deducted. A null record, or null points while a balance exists, throws instead.
        Integer i = dlService.getUserRemainingTransferQuantity(userName);
        MusicDownload musicDownload = dlService.getOne(Long.parseLong(id));
        Integer n = musicDownload.getPoints();
        if (i != null && i >= n) {
            // Points are deducted only after startTransfer returns without throwing.
            dlService.startTransfer(Long.parseLong(id), soundQuality);
            dlService.musicDownloadMinusN(userName, n);
            responseResult.setMessage("执行成功扣除积分" +n);
            responseResult.setState(200);
        } else {
            responseResult.setMessage("本次扣除积分" +n+ "，剩余积分不足");
            responseResult.setState(201);
        }

        return responseResult;
    }

    @GetMapping("/getUserRemainingTransferQuantity")
    public ResponseResult getUserRemainingTransferQuantity(String userName) {
        ResponseResult responseResult = new ResponseResult();
        Integer i = dlService.getUserRemainingTransferQuantity(userName);
        responseResult.setData(i);
        responseResult.setMessage("获取成功");
        responseResult.setState(200);
        return responseResult;
    }

    @GetMapping("/getNumberOfQueues")
    public ResponseResult getNumberOfQueues() {
        ResponseResult responseResult = new ResponseResult();
        Long i = dlService.getNumberOfQueues();
        responseResult.setData(i);
        responseResult.setMessage("获取成功");
        responseResult.setState(200);
        return responseResult;
    }

    @PostMapping("/extract")
    public ResponseResult extract(String url, String userName) {
        ResponseResult responseResult = new ResponseResult();
        String message = "";
        // A link is accepted only if its text contains both the site's domain and an /album/
        // segment. Anything else is rejected without calling the service.
        if ((url.contains(".qobuz.com/") && url.contains("/album/"))) {
            Integer id = dlService.getUidByUserName(userName);
            // A linkCheck result of exactly 1 means the record was added. Every other value is
            // reported as an analysis failure, with a hint to switch the site's region.
            int i = dlService.linkCheck(url,id);
            if (i == 1) {
                message = "添加成功";
                responseResult.setState(200);
            } else {
                message = "链接分析失败，请在qobuz平台右下角切换区域为法国或日区";
                responseResult.setState(201);
            }
        } else {
            message = "链接不支持，请检查链接是否正确";
            responseResult.setState(201);
        }


        responseResult.setMessage(message);

        return responseResult;
    }


    @GetMapping("/download")
    public ResponseEntity<org.springframework.core.io.Resource> downloadFile(String id) throws MalformedURLException {

        // The stored file name is joined to a downloads directory relative to the process's
        // working directory. The same name is sent in Content-Disposition, so the browser saves
        // the file under it. UrlResource does not check that the file exists at this point, so a
        // missing file only shows up when the body is written.
        String filename = dlService.getFileName(id);
        Path path = Paths.get("./Qobuz Downloads/", filename);
        Resource resource = new UrlResource(path.toUri());

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                .body(resource);
    }

    @GetMapping("/search")
    public ResponseResult<List<SearchDTO>> search(
            String query,
            String platform,
            String region) {
        ResponseResult<List<SearchDTO>> responseResult = new ResponseResult<>();
        // Unlike the other endpoints, this one does not set state.
        responseResult.setData(dlService.search(query, platform, region));
        responseResult.setMessage("搜索成功");
        return responseResult;
    }

    @PostMapping("/parseTracks")
    public ResponseResult<List<String>> parseTracks(String url) {
        ResponseResult<List<String>> responseResult = new ResponseResult<>();
        // An IOException from track parsing becomes a 201 response carrying the exception message.
        // Other exceptions propagate.
        try {
            responseResult.setData(dlService.parseTracks(url));
            responseResult.setMessage("解析成功");
            return responseResult;
        } catch (IOException e) {
            responseResult.setMessage("解析失败："+ e.getMessage());
            responseResult.setState(201);
            return responseResult;
        }
    }

}
